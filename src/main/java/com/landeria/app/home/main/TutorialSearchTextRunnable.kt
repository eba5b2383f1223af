/*
 * Draws a tutorial copy of the home search bar: a white "Search..." label with the tutorial search
 * icon and background. It takes the real bar's size and top from its global visible rect, read
 * when run() executes, so it should be posted after layout.
 */
package com.landeria.app.home.main

import android.graphics.Rect
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.landeria.app.R
import com.landeria.app.utils.regular
import com.landeria.app.utils.s
import com.landeria.app.utils.c

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko._RelativeLayout

class TutorialSearchTextRunnable(private val relativeLayout: _RelativeLayout,
                                 private val homeFragment: HomeFragment,
                                 private val rootView: ViewGroup) : Runnable {

    override fun run() {
        val globalVisibleRect = Rect()
        homeFragment.ui.searchBar.getGlobalVisibleRect(globalVisibleRect)
        val styledTextView = relativeLayout.textView {
            text = s(R.string.search) + "..."
            textSize = 13f
            textColor = c(R.color.white)
            typeface = regular
            gravity = Gravity.CENTER_VERTICAL
            backgroundResource = R.drawable._shpae_tutorial_main_search_bar
            leftPadding = dip(21)
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_tutorial_main_search, 0, 0, 0)
            compoundDrawablePadding = dip(11)
        }
        styledTextView.layoutParams = RelativeLayout.LayoutParams(globalVisibleRect.width(), globalVisibleRect.height()).apply {
            // The left edge sits 19dp right of the bar's left edge in screen coordinates.
            leftMargin = globalVisibleRect.left + relativeLayout.dip(19)
            rightMargin = relativeLayout.dip(50)
            // The top margin is the bar's screen top, so this lines up only if the overlay layout
            // starts at the top of the screen.
            topMargin = globalVisibleRect.top
        }
    }

}
