// Stand-in for ExpandableLayout (com.github.chuross.library): a container that shows (expanded) or hides (collapsed) its content.
package com.github.chuross.library

import android.content.Context
import android.widget.FrameLayout

class ExpandableLayout(context: Context) : FrameLayout(context) {
    var isExpanded = true
        private set

    fun expand(animate: Boolean) = setExpanded(true, animate)

    fun collapse(animate: Boolean) = setExpanded(false, animate)

    private fun setExpanded(expanded: Boolean, animate: Boolean) {
        isExpanded = expanded
        animate().cancel()
        if (!animate) {
            alpha = 1f
            visibility = if (expanded) VISIBLE else GONE
            return
        }
        if (expanded) {
            alpha = 0f
            visibility = VISIBLE
        }
        animate().alpha(if (expanded) 1f else 0f).withEndAction { if (!isExpanded) visibility = GONE }
    }
}
