/*
 * Builds a navigation bar in code, placed below the status bar. Every constructor runs init, which
 * creates an outer gradient layout padded by the status bar height. That layout holds a
 * fixed-height inner bar with a centred title, a back button, and hidden left and right buttons,
 * and each of these views is kept in a lateinit field. The title and includeBackButton setters and
 * the two style methods then change those stored views.
 */
package com.landeria.app.views

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.utils.changeTouchableArea
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.bryantMedium
import com.landeria.app.utils.show
import com.landeria.app.utils.getStatusBarHeight

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class OSNavigationBar : RelativeLayout {

  private lateinit var rootView: RelativeLayout
  private lateinit var barView: RelativeLayout
  private lateinit var titleLabel: TextView
  private lateinit var logoImageView: ImageView
  lateinit var leftButton: ImageButton
  lateinit var rightButton: ImageButton
  lateinit var backButton: ImageButton

  constructor(context: Context?) : super(context) {
    init()
  }

  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    init()
  }

  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    init()
  }

  /**
   * Anko builds the views into this layout through a delegate, and each also-block assigns a
   * lateinit field. The touch-area step at the end depends on those assignments having already
   * run.
   */
  private fun init() = AnkoContext.createDelegate(this).apply {
    relativeLayout {
      background = resources.getDrawable(R.drawable._shape_gradient_navbar)

      topPadding = getStatusBarHeight()
      lparams(width = wrapContent, height = wrapContent)

      relativeLayout {
        lparams(width = matchParent, height = dimen(R.dimen.custom_actionbar_height))

        textView {
          textColor = Color.WHITE
          typeface = bryantMedium
          textSize = 18.0f
          maxWidth = dip(250)
          ellipsize = TextUtils.TruncateAt.END
          maxLines = 1
        }.lparams(width = wrapContent, height = wrapContent) {
          addRule(RelativeLayout.CENTER_IN_PARENT)
        }.also { titleLabel = it }

        imageButton {
          backgroundColor = Color.TRANSPARENT
          // The context is cast to BaseActivity, so this view must sit inside a BaseActivity. The
          // pop animation override runs right after onBackPressed.
          onClick {
            (context as BaseActivity).apply {
              onBackPressed()
              overridePopAnimation()
            }
          }
          setPadding(dip(18), 0, dip(20), 0)
          setImageResource(R.drawable.btn_topbar_white_back_btn)
        }.lparams(width = wrapContent, height = wrapContent) {
          // constrain them left
          height = matchParent
          addRule(RelativeLayout.ALIGN_PARENT_LEFT)
          // center_vertical = parent
          addRule(RelativeLayout.CENTER_VERTICAL)
        }.also { backButton  = it }

        imageButton {
          backgroundColor = Color.TRANSPARENT
          show = false
          setPadding(dip(15), dip(20), dip(20), dip(20))
        }.lparams(width = wrapContent, height = wrapContent) {
          // constrain them left
          addRule(RelativeLayout.ALIGN_PARENT_LEFT)
          // center_vertical = parent
          addRule(RelativeLayout.CENTER_VERTICAL)
        }.also { leftButton = it }

        // No size is passed, so lparams uses Anko's default of wrapContent for both width and
        // height.
        imageButton {
          backgroundColor = Color.TRANSPARENT
          show = false
        }.lparams {
          // these paddings apply to the enclosing bar layout
          leftPadding = dip(0)
          rightPadding = dip(0)
          // constrain them right
          addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
          // center_vertical = parent
          addRule(RelativeLayout.CENTER_VERTICAL)

          rightMargin = dip(15)
        }.also { rightButton = it }
      }.also { barView = it }
    }.also { rootView = it }

    ctx.apply {
      // ctx supplies the Context that dip needs, and each button is given the same 20dp value.
      backButton.changeTouchableArea(dip(20))
      leftButton.changeTouchableArea(dip(20))
      rightButton.changeTouchableArea(dip(20))
    }
  }

  var title: String? = null
    set(value) {
      field = value
      titleLabel.text = value
    }

  /**
   * The initial true is never pushed to backButton, since only later assignments call show. The
   * button is visible anyway, because nothing in init hides it.
   */
  var includeBackButton = true
    set(value) {
      field = value
      backButton.show = value
    }


  fun adjustForTransparentStatusBar() {
    // getIdentifier returns 0 when the platform has no such dimen, which leaves the margin at 0.
    // Otherwise the pixel size is used, for example 24dp at density 3 gives 72px.
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    val statusBarHeight = if (id > 0) resources.getDimensionPixelSize(id) else 0

    (barView.layoutParams as ViewGroup.MarginLayoutParams).let {
      it.topMargin = statusBarHeight
      // Assigning the params back is what makes the view request a new layout with the margin.
      barView.layoutParams = it
    }
  }

  /**
   * Only the title colour, the root gradient and the back icon change, while leftButton and
   * rightButton keep their look.
   */
  fun useTransparentStyle() {
    titleLabel.textColor = c(R.color.black_26)
    rootView.background = null
    backButton.setImageDrawable(d(R.drawable.btn_topbar_black_back_btn))
  }


}
