package com.landeria.app.utils

import android.app.Activity
import android.graphics.Rect
import android.view.ViewGroup

/**
 * adjustResize does nothing for a translucent-status activity, so the content view is resized by
 * hand to end where the visible window ends, above the soft keyboard.
 */
object AndroidBug5497Workaround {
    fun assistActivity(activity: Activity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val child = content.getChildAt(0) ?: return
        var usableHeightPrevious = 0
        child.viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            val contentTop = IntArray(2)
            child.getWindowVisibleDisplayFrame(rect)
            content.getLocationOnScreen(contentTop)
            val usableHeight = rect.bottom - contentTop[1]
            if (usableHeight != usableHeightPrevious) {
                child.layoutParams.height = usableHeight
                child.requestLayout()
                usableHeightPrevious = usableHeight
            }
        }
    }
}
