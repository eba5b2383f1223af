/*
 * Builds the screen of one category's products with Anko: a navigation bar on top, and below it a
 * column of search bar, sort bar and a frame where the list and the no-result view overlap. Each
 * view the activity needs later is kept in a lateinit field while createView runs, so the fields
 * can be used only after createView returns.
 */
package com.landeria.app.product.list

import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ScrollView

import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.utils.actionButton
import com.landeria.app.utils.c
import com.landeria.app.utils.initSuperRecyclerView
import com.landeria.app.utils.regular
import com.landeria.app.utils.show
import com.landeria.app.views.OSNavigationBar
import com.landeria.app.views.OSSearchBar
import com.landeria.app.views.OSSortBar

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * Products of one category: search bar and sort bar over the list, with the no-result view and
 * its contribute button drawn over the list when shown.
 */
class ProductResultsUI : AnkoComponent<BaseActivity> {
    /**
     * Every field is assigned inside createView; reading one earlier throws.
     */
    lateinit var nav: OSNavigationBar
    lateinit var searchBar: OSSearchBar
    lateinit var sortBar: OSSortBar
    lateinit var superRecyclerView: SuperRecyclerView
    lateinit var noResultView: ScrollView
    lateinit var contributeButton: Button

    override fun createView(ui: AnkoContext<BaseActivity>): View = with(ui) {
        relativeLayout {
            backgroundColor = c(R.color.background)
            nav = ankoView({ OSNavigationBar(it) }, theme = 0) {
                // below(nav) finds the bar by id.
                id = View.generateViewId()
            }
            // The column starts under the navigation bar through below(nav) at its end.
            verticalLayout {
                // A full-width search bar, 10 dp under the navigation bar.
                searchBar = ankoView({ OSSearchBar(it) }, theme = 0) {
                }.lparams(width = matchParent) {
                    topMargin = dip(10)
                }
                // The sort bar keeps default layout params, with the same 10 dp gap.
                sortBar = ankoView({ OSSortBar(it) }, theme = 0) {
                }.lparams {
                    topMargin = dip(10)
                }
                // This frame stacks the list and the no-result view in the same full-size space.
                relativeLayout {
                    superRecyclerView = initSuperRecyclerView()

                    // Added after the list, so it draws over it when shown.
                    noResultView = scrollView {
                        // Hidden until the no-result case sets show.
                        show = false
                        verticalLayout {
                            setHorizontalGravity(Gravity.CENTER)
                            // The opaque background keeps the list beneath from showing through.
                            backgroundColor = c(R.color.background)
                            imageView(R.drawable.icon_grey_search_with_question_mark).lparams {
                                topMargin = dip(48)
                            }
                            textView(R.string.description_product_nothing_matched_your_search) {
                                textColor = c(R.color.grey_b4)
                                typeface = regular
                                textSize = 15.4f
                                letterSpacing = 0.05f
                                textAlignment = View.TEXT_ALIGNMENT_CENTER
                            }.lparams {
                                topMargin = dip(20)
                                horizontalMargin = dip(19)
                            }
                            // 297 dp wide; the bottom margin leaves space under it at the end of
                            // the scroll.
                            contributeButton = actionButton(R.string.contribute_earn_points).lparams(width = dip(297), height = wrapContent) {
                                topMargin = dip(64)
                                bottomMargin = dip(30)
                            }
                        }.lparams(width = matchParent, height = matchParent)
                    }.lparams(width = matchParent, height = matchParent)
                }.lparams(width = matchParent, height = matchParent) {
                    topMargin = dip(10)
                }
            }.lparams(width = matchParent, height = matchParent) {
                below(nav)
            }
        }
    }
}
