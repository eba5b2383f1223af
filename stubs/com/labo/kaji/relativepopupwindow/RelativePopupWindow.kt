// Stand-in for RelativePopupWindow (com.labo.kaji.relativepopupwindow): a PopupWindow placed against an anchor view.
package com.labo.kaji.relativepopupwindow

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.PopupWindow

open class RelativePopupWindow(context: Context) : PopupWindow(context) {
    /**
     * [vertPos]: 0 centred, 1 above, 2 below, 3 top edges aligned, 4 bottom edges aligned.
     * [horizPos]: 0 centred, 1 left of, 2 right of, 3 left edges aligned, 4 right edges aligned.
     * [x] and [y] then shift the window in pixels.
     */
    fun showOnAnchor(anchor: View, vertPos: Int, horizPos: Int, x: Int, y: Int) {
        contentView.measure(spec(width), spec(height))
        val dy = offset(vertPos, anchor.height, contentView.measuredHeight)
        val dx = offset(horizPos, anchor.width, contentView.measuredWidth)
        val location = IntArray(2).also { anchor.getLocationOnScreen(it) }
        showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + dx + x, location[1] + dy + y)
    }

    /** Where the window starts against an anchor of [anchorSize], for one axis of [pos]. */
    private fun offset(pos: Int, anchorSize: Int, size: Int) = when (pos) {
        1 -> -size
        2 -> anchorSize
        3 -> 0
        4 -> anchorSize - size
        else -> (anchorSize - size) / 2
    }

    private fun spec(size: Int) = if (size > 0) View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
    else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
}
