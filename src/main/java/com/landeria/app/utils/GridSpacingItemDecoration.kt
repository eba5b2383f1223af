package com.landeria.app.utils

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * spacing goes between the cells of a vertical grid and edge, when includeEdge, along its outer
 * sides. Each cell takes the same share of the horizontal space, so the columns stay equally wide.
 */
class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int, private val edge: Int, private val includeEdge: Boolean) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount
        val outer = if (includeEdge) edge else 0
        val share = (2 * outer + (spanCount - 1) * spacing) / spanCount
        outRect.left = outer + column * (spacing - share)
        outRect.right = share - outRect.left
        outRect.top = if (position < spanCount) outer else spacing
    }
}
