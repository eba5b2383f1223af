package com.landeria.app.views

import android.content.Context
import android.support.v7.widget.RecyclerView

/**
 * A RecyclerView that tells its listener when a scroll reaches the top or the bottom of the list.
 */
class ScrollDetectRecyclerView(context: Context) : RecyclerView(context) {

    var topAndBottomListener: TopAndBottomListener? = null

    interface TopAndBottomListener {
        fun onScrolledToTop() {}
        fun onScrolledToBottom() {}
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        if (!canScrollVertically(-1)) topAndBottomListener?.onScrolledToTop()
        if (!canScrollVertically(1)) topAndBottomListener?.onScrolledToBottom()
    }
}
