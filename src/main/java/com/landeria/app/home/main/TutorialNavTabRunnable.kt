/*
 * Builds one tutorial overlay entry for a navigation tab: an image over the tab's on-screen
 * position and a white description label above it. The tab image's global visible rect is read
 * only when run() executes, so this should be posted after layout; otherwise the rect is empty and
 * the margins are wrong. Margins are measured from the screen edges, so the overlay lines up only
 * when the given layout fills the screen. Both views are added as children of that layout.
 */
package com.landeria.app.home.main

import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.landeria.app.R
import com.landeria.app.misc.OSUserManager
import com.landeria.app.utils.regular
import com.landeria.app.utils.getScreenHeightInPx
import com.landeria.app.utils.getScreenWidthInPx
import com.landeria.app.utils.c

import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topOf
import org.jetbrains.anko._RelativeLayout

class TutorialNavTabRunnable(private val referenceImage: ImageView,
                             private val imageDrawable: Int,
                             private val position: Int,
                             private val relativeLayout: _RelativeLayout,
                             private val homeFragment: HomeFragment,
                             private val rootView: ViewGroup) : Runnable {

    override fun run() {
        val globalVisibleRect = Rect()
        referenceImage.getGlobalVisibleRect(globalVisibleRect)
        val highlightIV = relativeLayout.imageView {
            // A generated id is needed so the description label can be placed above this image
            // with topOf.
            id = View.generateViewId()
            setImageResource(imageDrawable)
        }
        highlightIV.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
            // Position 4 is pinned from the right edge and all others from the left; e.g. screen
            // width 1080 and rect right 1040 give rightMargin 40px, so the right edges coincide.
            when (position) {
                4 -> {
                    alignParentRight()
                    rightMargin = getScreenWidthInPx() - globalVisibleRect.right
                }
                2 -> {
                    alignParentLeft()
                    // For position 2 the image starts 2.5dp left of the tab's left edge.
                    leftMargin = globalVisibleRect.left - relativeLayout.dip(2.5f)
                }
                else -> {
                    alignParentLeft()
                    leftMargin = globalVisibleRect.left
                }
            }
            alignParentBottom()
            // This is the distance from the tab's bottom to the screen bottom; e.g. height 1920
            // and rect bottom 1880 give 40px, so the image's bottom matches the tab's.
            bottomMargin = getScreenHeightInPx() - globalVisibleRect.bottom
        }
        val descriptionTextView = relativeLayout.textView {
            typeface = regular
            textSize = 13f
            textColor = c(R.color.white)
            gravity = Gravity.CENTER
            setText(
                    when(position) {
                        0 -> R.string.tutorial_nav_bar_tab_home_desc
                        1 -> R.string.tutorial_nav_bar_tab_saved_desc
                        2 -> R.string.tutorial_nav_bar_tab_scan_desc
                        3 -> R.string.tutorial_nav_bar_tab_owned_desc
                        else -> R.string.tutorial_nav_bar_tab_info_desc
                    }
            )
        }
        descriptionTextView.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
            topOf(highlightIV)
            bottomMargin = relativeLayout.dip(8)
            // Offsets are fixed dp values per position, larger when the user language is not "en";
            // positions 0 and 4 and above use one value for every language.
            leftMargin = when (position) {
                0 -> relativeLayout.dip(16)
                1 -> if (OSUserManager.getUserLanguage() == "en") relativeLayout.dip(64) else relativeLayout.dip(105)
                2 -> if (OSUserManager.getUserLanguage() == "en") relativeLayout.dip(100) else relativeLayout.dip(150)
                3 -> if (OSUserManager.getUserLanguage() == "en") relativeLayout.dip(187) else relativeLayout.dip(220)
                else -> relativeLayout.dip(251)
            }
        }
    }

}
