/*
 * Builds the product ingredient tab as a centred vertical column with Anko: a caption for the
 * total number of ingredients, a one-dip grey divider and a vertical list. The caption and the
 * list are kept in lateinit fields so that the owning fragment can fill them in after createView
 * has run. Reading either field before createView has run throws.
 */
package com.landeria.app.product.detail.tab_ingredient

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import com.landeria.app.R
import com.landeria.app.base.BaseFragment
import com.landeria.app.utils.c
import com.landeria.app.utils.regular

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.view

/**
 * Classname: ProductIngredientUI
 *
 * Description:
 * Builds the UI of the product ingredient tab.
 *
 */

class ProductIngredientUI : AnkoComponent<BaseFragment> {

    /**
     * This field and recyclerView are assigned only inside createView, and reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var numOfIngredientTextView: TextView
    lateinit var recyclerView: RecyclerView

    override fun createView(ui: AnkoContext<BaseFragment>) = with(ui) {
        verticalLayout {
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)

            // Title: total number of ingredients
            numOfIngredientTextView = textView {
                typeface = regular
                textSize = 13.4f
                setTextColor(c(R.color.black_26))
                letterSpacing = 0.02f
                text = context.getString(R.string.description_total_number_ingredients)
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(19)
            }

            view {
                setBackgroundColor(c(R.color.inactive_grey))
            }.lparams(wrapContent, wrapContent) {
                // The empty view is turned into a thin separator line by overriding the declared
                // height with one dip.
                height = dip(1)
                topMargin = dip(12)
                horizontalMargin = dip(19)
            }

            // Ingredient list
            recyclerView = ankoView({ RecyclerView(it) }, theme = 0) {
                // With nested scrolling off, the wrapContent list scrolls together with any
                // scrolling parent instead of on its own.
                isNestedScrollingEnabled = false
                layoutManager = LinearLayoutManager(context).apply {
                    orientation = LinearLayoutManager.VERTICAL
                }
            }.lparams(matchParent, wrapContent) {
                verticalMargin = dip(10)
            }
        }
    }
}
