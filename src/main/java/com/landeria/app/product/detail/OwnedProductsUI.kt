/*
 * Builds the owned-products screen with Anko: a vertical root holding a 42dp header with a
 * centered title, then an area holding a list and an empty-state panel. The list and the empty
 * panel sit in the same RelativeLayout with no positioning rules, so when the panel is shown it
 * overlaps the list. The three public references are filled in while createView runs, so the
 * caller can fill the list and switch the empty panel on or off afterwards.
 */
package com.landeria.app.product.detail

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.landeria.app.R
import com.landeria.app.utils.c
import com.landeria.app.utils.bryantMedium
import com.landeria.app.utils.regular
import com.landeria.app.utils.getStatusBarHeight
import com.landeria.app.utils.initSuperRecyclerView
import com.landeria.app.utils.show
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class OwnedProductsUI : AnkoComponent<Any> {

    /**
     * These lateinit fields are assigned only inside createView, so reading any of them before
     * createView has run throws UninitializedPropertyAccessException.
     */
    lateinit var superRecyclerView: SuperRecyclerView
    lateinit var noResultView: LinearLayout
    lateinit var titleTextView: TextView

    /**
     * ui.apply returns the context itself, so the trailing .view is the vertical layout built
     * inside this block.
     */
    override fun createView(ui: AnkoContext<Any>): View = ui.apply {
        verticalLayout {
            layoutParams = LinearLayout.LayoutParams(matchParent, matchParent)
            backgroundColor = c(R.color.background)

            relativeLayout {
                titleTextView = textView {
                    typeface = bryantMedium
                    textColor = c(R.color.black_26)
                    textSize = 18f
                    setText(R.string.owned_items)

                }.lparams(wrapContent, wrapContent) {
                    centerInParent()
                }
            }.lparams(wrapContent, wrapContent) {
                // These override the wrapContent arguments just passed, giving the header the full
                // width and a fixed height of 42dp.
                width = matchParent
                height = dip(42)
                topPadding = getStatusBarHeight()
            }

            relativeLayout {

                // The list is added first, so the empty panel added after it draws on top of it.
                superRecyclerView = initSuperRecyclerView().lparams(wrapContent, wrapContent) {
                    topMargin = dip(0)
                }

                noResultView = verticalLayout {
                    // The panel starts hidden, so only the list is visible until show is set back
                    // to true.
                    show = false
                    setHorizontalGravity(Gravity.CENTER)

                    imageView {
                        imageResource = R.drawable.icon_grey_search_with_question_mark
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(48)
                    }

                    textView {
                        textColor = c(R.color.grey_b4)
                        typeface = regular
                        textSize = 15.4f
                        letterSpacing = 0.05f
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        setText(R.string.empty_ownitems)
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(20)
                        horizontalMargin = dip(19)
                    }

                }.lparams(matchParent, matchParent)

            }.lparams(wrapContent, wrapContent) {
                // This leaves a 10dp gap between the header and the list area.
                topMargin = dip(10)
            }
        }
    }.view
}
