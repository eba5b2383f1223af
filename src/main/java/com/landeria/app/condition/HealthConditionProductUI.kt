/*
 * Builds a screen layout in code with the Anko DSL: a navigation bar on top and, below it, a
 * nested scroll view. The scroll view holds a padded header block (a title, two descriptions, a
 * select-type button, a centred prompt and a row of thumb buttons) followed by a result block with
 * a sort bar and a vertical RecyclerView. createView assigns every view it builds to a lateinit
 * property, so the host can only read those properties after createView has run. The thumbs row
 * and the result block start with show set to false, so the caller has to switch them on later.
 */
package com.landeria.app.condition

import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.utils.c
import com.landeria.app.utils.bold
import com.landeria.app.utils.regular
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.s
import com.landeria.app.utils.show
import com.landeria.app.views.OSButton
import com.landeria.app.views.OSNavigationBar
import com.landeria.app.views.OSSortBar
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.support.v4.nestedScrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class HealthConditionProductUI : AnkoComponent<BaseActivity> {
    /**
     * Assigned inside createView and used as the anchor that the scroll view is laid out below.
     */
    lateinit var nav: OSNavigationBar
    lateinit var sortBar: OSSortBar
    override fun createView(ui: AnkoContext<BaseActivity>): View {
        with(ui) {
            relativeLayout {
                lparams(matchParent, matchParent)
                // The generated id is required because below(nav) on the scroll view refers to the
                // bar by its id. Without an id, the RelativeLayout rule would have nothing to
                // anchor to.
                nav = ankoView({ OSNavigationBar(it) }, 0) {
                    id = View.generateViewId()
                }.apply {
                    title = s(R.string.health_detail)
                }
                // This runs inside the relativeLayout block after the nav lambda has closed, so it
                // colours the root RelativeLayout, not the navigation bar.
                backgroundColor = c(R.color.background)
                scrollView = nestedScrollView {
                    overScrollMode = View.OVER_SCROLL_ALWAYS
                    verticalLayout {
                        verticalLayout {
                            id = View.generateViewId()
                            titleTextView = textView {
                                textSize = 17.3f
                                typeface = bold
                                textColor = c(R.color.black_26)
                            }.lparams {
                                topMargin = dip(17)
                            }

                            descRow1 = textView {
                                textSize = 13.4f
                                typeface = regular
                                textColor = c(R.color.black_26)
                                textResource = R.string.description_select_product_subcategory
                            }.lparams {
                                topMargin = dip(13)
                            }
                            // The init block is empty, so the only thing set on this button here
                            // is its top margin.
                            categryButton = ankoView({ OSButton(it, OSButton.ButtonType.select) }, 0) {

                            }.lparams {
                                topMargin = dip(13)
                            }
                            descRow2 = textView {
                                textSize = 15.4f
                                typeface = semiBold
                                textColor = c(R.color.black_26)
                                textResource = R.string.related_product_containing
                            }.lparams {
                                topMargin = dip(19)
                            }
                            chooseCategoryTextView = textView {
                                textSize = 13.4f
                                typeface = regular
                                textColor = c(R.color.grey_b4)
                                // Centring only shows across the row because the lparams below
                                // give the view the full parent width.
                                textAlignment = View.TEXT_ALIGNMENT_CENTER
                                textResource = R.string.description_please_choose_a_category
                            }.lparams(matchParent, wrapContent) {
                                topMargin = dip(19)
                            }

                            thumbsView = linearLayout {
                                show = false
                                thumbupButton = imageButton {
                                    setPadding(0, 0, 0, 0)
                                    background = null
                                    imageResource = R.drawable.btn_thumb_up
                                }
                                thumbDownButton = imageButton {
                                    setPadding(0, 0, 0, 0)
                                    background = null
                                    imageResource = R.drawable.btn_thumb_down
                                    // Thumb-down starts at half opacity while thumb-up stays fully
                                    // opaque, so the two buttons look different before any state
                                    // is applied.
                                    alpha = 0.5f
                                }
                            }.lparams {
                                topMargin = dip(13)
                            }
                        }.lparams {
                            // The 19dp margin on both sides applies only to this header block.
                            // resultView is a sibling, so the sort bar and list span the full
                            // width.
                            horizontalMargin = dip(19)
                        }
                        resultView = verticalLayout {
                            show = false
                            sortBar = ankoView({ OSSortBar(it) }, 0) {
                                id = View.generateViewId()
                            }.lparams {
                                topMargin = dip(15)
                            }
                            recyclerView = ankoView({ RecyclerView(it) }, 0) {
                                // Nested scrolling is turned off so that the outer
                                // NestedScrollView handles every scroll gesture. The list is sized
                                // wrapContent inside it, so letting it scroll on its own would
                                // make the two views compete for the same gestures.
                                isNestedScrollingEnabled = false
                                layoutManager = LinearLayoutManager(context).apply {
                                    orientation = LinearLayoutManager.VERTICAL
                                }
                            }.lparams(matchParent, wrapContent) {

                            }
                        }
                    }.lparams(matchParent, wrapContent)
                }.lparams(matchParent, matchParent) {
                    // The scroll view sits directly under the navigation bar, and its matchParent
                    // height fills the rest of the root layout.
                    below(nav)
                }
            }
        }
        // ui.view is the relativeLayout built above, since it is the first view added to this
        // AnkoContext.
        return ui.view
    }
    /**
     * These properties are declared after createView but are only assigned inside it. Reading any
     * of them before createView runs throws UninitializedPropertyAccessException.
     */
    lateinit var scrollView : NestedScrollView
    lateinit var titleTextView: TextView
    lateinit var descRow1: TextView
    lateinit var descRow2: TextView
    lateinit var chooseCategoryTextView: TextView
    lateinit var thumbsView: ViewGroup
    lateinit var thumbupButton: ImageButton
    lateinit var thumbDownButton: ImageButton
    lateinit var categryButton : OSButton
    lateinit var resultView : ViewGroup
    lateinit var recyclerView : RecyclerView
}
