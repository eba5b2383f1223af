/*
 * Builds the saved-products screen as an Anko view tree: a vertical layout holding a centered
 * title bar, a sort bar, and a relative layout where a SuperRecyclerView shares its area with an
 * empty-state panel. The four lateinit fields are assigned only while createView runs, so callers
 * must call createView before reading any of them. The empty-state panel starts hidden. When it is
 * shown, its full size and opaque background cover the list beneath it.
 */
package com.landeria.app.product.detail

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.landeria.app.R
import com.landeria.app.utils.bryantMedium
import com.landeria.app.utils.c
import com.landeria.app.utils.fillParent
import com.landeria.app.utils.initSuperRecyclerView
import com.landeria.app.utils.regular
import com.landeria.app.utils.show
import com.landeria.app.utils.getStatusBarHeight
import com.landeria.app.views.OSSortBar

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout

class SavedProductsUI : AnkoComponent<Any> {
    lateinit var titleTextView: TextView
    lateinit var superRecyclerView: SuperRecyclerView
    lateinit var sortBar: OSSortBar
    lateinit var noResultView: LinearLayout

    /**
     * ui.apply builds the tree inside the AnkoContext, and .view returns the root, the outer
     * vertical layout.
     */
    override fun createView(ui: AnkoContext<Any>): View = ui.apply {
        verticalLayout {
            fillParent()

            // actionbar
            relativeLayout {
                titleTextView = textView {
                    typeface = bryantMedium
                    textColor = c(R.color.black_26)
                    textSize = 18.0f

                    setText(R.string.title_saved)
                }.lparams {
                    centerInParent()
                }
            }.lparams {
                width = matchParent
                // The bar height is fixed by a dimension resource rather than wrapping its
                // content.
                height = dimen(R.dimen.custom_actionbar_height)
                // Status-bar-height top padding keeps the title clear of the status bar, and it
                // takes space from the fixed bar height.
                topPadding = getStatusBarHeight()
            }

            // sort bar
            sortBar = ankoView({ OSSortBar(it) }, theme = 0) {
                // A runtime-generated id gives the sort bar a unique id that won't clash with ids
                // declared in resources.
                id = View.generateViewId()
            }.lparams {
                topMargin = dip(0)
            }

            relativeLayout {
                // recycler view
                superRecyclerView = initSuperRecyclerView()

                // no result view
                noResultView = verticalLayout {
                    // The panel starts hidden. Because it is matchParent with a background colour,
                    // showing it hides the list rather than sitting beside it.
                    show = false
                    setHorizontalGravity(Gravity.CENTER)
                    backgroundColor = c(R.color.background)

                    imageView {
                        setImageResource(R.drawable.icon_grey_search_with_question_mark)
                    }.lparams {
                        topMargin = dip(48)
                    }
                    textView {
                        textColor = c(R.color.grey_b4)
                        typeface = regular
                        textSize = 15.4f
                        letterSpacing = 0.05f
                        textAlignment = View.TEXT_ALIGNMENT_CENTER

                        setText(R.string.empty_save_items)
                    }.lparams {
                        topMargin = dip(20)
                        horizontalMargin = dip(19)
                    }
                }.lparams(width = matchParent, height = matchParent)

            }.lparams {
                // A 10dp gap separates the list area from the sort bar.
                topMargin = dip(10)
            }
        }
    }.view
}
