/*
 * Lays out the review form in code with Anko: a navigation bar at the top and, below it, a
 * scrolling centred column. The column holds a rating prompt, a five-star bar, a text prompt, a
 * seven-line text area and a post button. createView stores each widget the activity needs in a
 * lateinit field. Those fields are only usable after createView has run, which the activity
 * ensures by calling setContentView before it reads them.
 */
package com.landeria.app.product.detail.tab_review

import android.view.Gravity
import android.view.View
import android.widget.Button
import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.utils.actionButton
import com.landeria.app.utils.c
import com.landeria.app.utils.s
import com.landeria.app.utils.semiBold
import com.landeria.app.views.OSNavigationBar
import com.landeria.app.views.OSTextArea
import com.landeria.app.views.osTextArea
import com.willy.ratingbar.ScaleRatingBar
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.wrapContent

class ProductReviewFormUI : AnkoComponent<BaseActivity> {

    /**
     * Reading any of these before createView runs throws UninitializedPropertyAccessException.
     */
    lateinit var nav: OSNavigationBar
    lateinit var scaleRatingBar: ScaleRatingBar
    lateinit var reviewTextArea: OSTextArea
    lateinit var postButton: Button

    override fun createView(ui: AnkoContext<BaseActivity>) = with(ui) {
        relativeLayout {
            backgroundColor = c(R.color.background)
            // This lets the root layout itself take focus in touch mode.
            isFocusableInTouchMode = true

            nav = ankoView({ OSNavigationBar(it) }, theme = 0) {
                // The generated id is what lets the below(nav) rule on the scroll view refer to
                // this bar.
                id = View.generateViewId()
            }.apply {
                title = s(R.string.write_a_review)
            }

            scrollView {
                verticalLayout {
                    gravity = Gravity.CENTER

                    textView {
                        typeface = semiBold
                        textSize = 15.4f
                        setTextColor(c(R.color.black_26))
                        setText(R.string.how_would_you_rate_this)
                    }.lparams() {
                        topMargin = dip(19)
                    }

                    scaleRatingBar = ankoView({ ScaleRatingBar(it) }, theme = 0) {
                        // There are five stars with a step of 1, so only whole ratings from 1 to 5
                        // can be picked.
                        setNumStars(5)
                        setStarPadding(dip(2))
                        setStepSize(1f)
                        // With clearing off, tapping the chosen star again does not reset the
                        // rating to 0.
                        setClearRatingEnabled(false)
                        setEmptyDrawableRes(R.drawable.icon_star_border)
                        setFilledDrawableRes(R.drawable.icon_star_solid)
                    }.lparams() {
                        topMargin = dip(9)
                    }

                    textView {
                        typeface = semiBold
                        textSize = 15.4f
                        setTextColor(c(R.color.black_26))
                        setText(R.string.tell_us_your_thoughts)
                    }.lparams() {
                        topMargin = dip(19)
                    }

                    reviewTextArea = osTextArea().apply {
                        hint = s(R.string.tell_us_your_thoughts)
                        // Seven lines fixes the area's height, while the match-parent width is
                        // narrowed by the 19dp side margins.
                        setLines(7)
                    }.lparams(matchParent, wrapContent) {
                        topMargin = dip(18)
                        horizontalMargin = dip(19)
                    }

                    // lparams() with no sizes keeps wrap-content width and height, and
                    // verticalMargin sets the top and bottom margins.
                    postButton = actionButton(R.string.post).lparams() {
                        verticalMargin = dip(25)
                    }

                }.lparams(matchParent, matchParent)
            }.lparams(matchParent, matchParent) {
                // Without this rule the scroll view would start at the top of the RelativeLayout
                // and sit under the navigation bar.
                below(nav)
            }

        }
    }

}
