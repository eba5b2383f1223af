/*
 * Adds a tutorial microphone icon over the search bar's speech button and a white hint label
 * beside it. The icon is placed from the button's global visible rect, read when run() executes.
 * The label is laid out relative to the icon, which is why the icon gets a generated id first.
 */
package com.landeria.app.home.main

import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.landeria.app.R
import com.landeria.app.utils.regular
import com.landeria.app.utils.getScreenWidthInPx
import com.landeria.app.utils.c

import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.sameTop
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko._RelativeLayout

class TutorialSpeechButtonRunnable(private val relativeLayout: _RelativeLayout,
                                 private val homeFragment: HomeFragment,
                                 private val rootView: ViewGroup) : Runnable {

    override fun run() {

        val globalVisibleRect = Rect()
        homeFragment.ui.searchBar.speechButton.getGlobalVisibleRect(globalVisibleRect)
        val microphoneIV = relativeLayout.imageView {
            id = View.generateViewId()
            setImageResource(R.drawable.icon_tutorial_main_speech)
        }
        // The width is fixed at 47dp. The right margin is screen width minus the button's right
        // edge, e.g. 1080 - 1000 = 80px, so their right edges coincide. The top is moved 3dp below
        // the button's top.
        microphoneIV.layoutParams = RelativeLayout.LayoutParams(relativeLayout.dip(47), wrapContent).apply {
            alignParentRight()
            rightMargin = getScreenWidthInPx() - globalVisibleRect.right
            topMargin = globalVisibleRect.top + relativeLayout.dip(3)
        }
        val speechTextView = relativeLayout.textView {
            typeface = regular
            textSize = 13f
            textColor = c(R.color.white)
            gravity = Gravity.CENTER
            setText(R.string.tutorial_home_speech)
        }
        speechTextView.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
            leftOf(microphoneIV)
            // The label starts level with the icon's top and is pushed 50dp down. Its right edge
            // sits 5dp left of the icon.
            sameTop(microphoneIV)
            rightMargin = relativeLayout.dip(5)
            topMargin = relativeLayout.dip(50f)
        }

    }

}
