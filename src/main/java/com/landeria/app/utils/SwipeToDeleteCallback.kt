/*
 * An ItemTouchHelper callback that allows swiping to the left only and no dragging. Subclasses
 * supply onSwiped, while onChildDraw paints the band and the icon under the row before the default
 * drawing shifts the row.
 */
package com.landeria.app.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

/**
 * A row swiped to the left is handed to onSwiped for deletion; a red band with a bin icon shows
 * behind it while it moves.
 */
abstract class SwipeToDeleteCallback(context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
    private val background = ColorDrawable(Color.RED)
    private val icon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_delete)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val item = viewHolder.itemView
        // dX is negative on a left swipe, so the band spans the uncovered strip: right 1080 and dX
        // -300 give 780 to 1080.
        background.setBounds(item.right + dX.toInt(), item.top, item.right, item.bottom)
        background.draw(c)
        icon?.let {
            // The same margin centres the icon vertically and insets it from the right edge.
            val margin = (item.height - it.intrinsicHeight) / 2
            val left = item.right - margin - it.intrinsicWidth
            // The icon is drawn only once the uncovered strip has passed its left edge.
            if (left > item.right + dX) {
                it.setBounds(left, item.top + margin, item.right - margin, item.bottom - margin)
                it.draw(c)
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
