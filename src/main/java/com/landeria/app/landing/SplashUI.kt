/*
 * Builds the splash layout in Anko code: a relative layout filled by a center-cropped splash
 * image, with a wrap-sized progress bar centered on top of it.
 */
package com.landeria.app.landing

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.wrapContent

class SplashUI : AnkoComponent<BaseActivity> {
  override fun createView(ui: AnkoContext<BaseActivity>): View = with(ui) {
    relativeLayout {
      imageView {
        scaleType = ImageView.ScaleType.CENTER_CROP
        imageResource = R.drawable.img_0_0_splash_screen
      }.lparams(matchParent, matchParent)

      // Declared after the image, so it is drawn above it.
      progressBar {}.lparams(wrapContent, wrapContent) {
        addRule(RelativeLayout.CENTER_IN_PARENT)
      }
    }
    // Returns the root relative layout built in this block.
    view
  }
}
