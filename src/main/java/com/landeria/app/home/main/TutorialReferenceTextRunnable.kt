/*
 * Overlays a white semi-bold copy of a reference text view, showing a given string at the same
 * pixel size exactly over the reference's on-screen bounds. The bounds are read when run()
 * executes, so it should be posted after the reference has been laid out.
 */
package com.landeria.app.home.main

import android.graphics.Rect
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.landeria.app.R
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.getScreenHeightInPx
import com.landeria.app.utils.s
import com.landeria.app.utils.c

import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko._RelativeLayout

class TutorialReferenceTextRunnable(private val referenceTextView: TextView,
                                    private val textRes: Int,
                                    private val relativeLayout: _RelativeLayout,
                                    private val homeFragment: HomeFragment,
                                    private val rootView: ViewGroup) : Runnable {

    override fun run() {
        val globalVisibleRect = Rect()
        referenceTextView.getGlobalVisibleRect(globalVisibleRect)
        val tutorialTextView = relativeLayout.textView {
            typeface = semiBold
            // COMPLEX_UNIT_PX is used because textSize returns pixels; treating it as sp would
            // scale the size a second time.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, referenceTextView.textSize)
            textColor = c(R.color.white)
            gravity = Gravity.CENTER
            text = s(textRes)
        }
        // Width equals the reference's visible width so the centered text lines up with it; the
        // bottom margin puts this view's bottom edge on the reference's bottom edge.
        tutorialTextView.layoutParams = RelativeLayout.LayoutParams(globalVisibleRect.width(), wrapContent).apply {
            alignParentLeft()
            leftMargin = globalVisibleRect.left
            alignParentBottom()
            bottomMargin = getScreenHeightInPx() - globalVisibleRect.bottom
        }
    }

}
