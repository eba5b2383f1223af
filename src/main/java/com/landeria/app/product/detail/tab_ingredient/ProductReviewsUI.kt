/*
 * Builds the product reviews layout in code with Anko. The layout has a header row that pairs a
 * rating label with a star bar, then a thin divider, an add-review button and a vertical list.
 * createView assigns the public lateinit view fields as it builds the tree. Callers may read those
 * fields only after createView has run, because reading one earlier throws.
 */
package com.landeria.app.product.detail.tab_ingredient

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.landeria.app.R
import com.landeria.app.base.BaseFragment
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.s
import com.landeria.app.views.OSButton
import com.willy.ratingbar.ScaleRatingBar

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class ProductReviewsUI : AnkoComponent<BaseFragment> {
    lateinit var ratingTextView : TextView
    lateinit var scaleRatingBar : ScaleRatingBar
    lateinit var superRecyclerView : SuperRecyclerView
    lateinit var recyclerView : RecyclerView
    lateinit var reviewButton : OSButton

    override fun createView(ui: AnkoContext<BaseFragment>): View = with(ui){
        relativeLayout {

          // All content stacks inside this column. The column carries the 19dp side margins set at
          // its end, so every row below shares the same inset.
          verticalLayout {
                relativeLayout {
                    ratingTextView = textView {
                        typeface = semiBold
                        textSize = 15.4f
                        textColor = c(R.color.black_26)
                    }.lparams {
                        // Vertical centering in the header row lines the label up with the star
                        // bar on the opposite side.
                        centerVertically()
                        topMargin = dip(19)
                    }

                    scaleRatingBar = ankoView({ ScaleRatingBar(it) }, theme = 0) {
                        numStars = 5
                        starPadding = dip(2)
                        // A step of 1 makes the bar move in whole-star increments.
                        stepSize = 1f
                        // Clicks, the enabled state and the indicator flag are all set so users
                        // cannot change the rating. The bar only shows a value set from code.
                        isClickable = false
                        isEnabled = false
                        setIsIndicator(true)
                        setClearRatingEnabled(false)
                        setEmptyDrawableRes(R.drawable.icon_star_border)
                        setFilledDrawableRes(R.drawable.icon_star_solid)
                    }.lparams(){
                        alignParentRight()
                        centerVertically()
                    }
                }.lparams(){
                    topMargin = dip(26)
                }

              // A 1dp grey strip divides the header from the button, with 16dp of space above and
              // below it.
              view {
                  backgroundColor = c(R.color.inactive_grey)

                }.lparams(){
                    height = dip(1)
                    verticalMargin = dip(16)
                }

                reviewButton = ankoView({ OSButton(it, OSButton.ButtonType.buttonWithIconBig) }, theme = 0) {
                    text = s(this,R.string.add_review)
                    icon = d(R.drawable.icon_purple_add_btn_active)


                }.lparams(width = dip(321), height = dip(52)) {
                    // Inside the vertical column, this gravity centers the fixed 321dp by 52dp
                    // button horizontally.
                    gravity = Gravity.CENTER
                }


                 recyclerView = ankoView({ RecyclerView(it) }, theme = 0) {
                    // Nested scrolling is off, so the list does not take part in nested scroll
                    // dispatch with a scrolling ancestor. With wrapContent height it sizes to its
                    // items.
                    isNestedScrollingEnabled = false
                    layoutManager = LinearLayoutManager(context).apply {
                        orientation = LinearLayoutManager.VERTICAL
                    }
                }.lparams(width = matchParent, height = wrapContent){
                    verticalMargin = dip(10)
                }

            }.lparams{
                horizontalMargin = dip(19)
            }
        }
        // Returns the root the DSL built, which is the outer relativeLayout.
        ui.view
    }
}
