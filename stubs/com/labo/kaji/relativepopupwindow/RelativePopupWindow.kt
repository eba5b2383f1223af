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
        val w = contentView.measuredWidth
        val h = contentView.measuredHeight
        val dy = when (vertPos) {
            1 -> -h
            2 -> anchor.height
            3 -> 0
            4 -> anchor.height - h
            else -> (anchor.height - h) / 2
        }
        val dx = when (horizPos) {
            1 -> -w
            2 -> anchor.width
            3 -> 0
            4 -> anchor.width - w
            else -> (anchor.width - w) / 2
        }
        val location = IntArray(2).also { anchor.getLocationOnScreen(it) }
        showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + dx + x, location[1] + dy + y)
    }

    private fun spec(size: Int) = if (size > 0) View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
    else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
}
