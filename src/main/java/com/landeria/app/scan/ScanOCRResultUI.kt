/*
 * Builds the results screen with Anko. A navigation bar sits on top with its right button shown.
 * Below it, a vertical column holds a bold count label, a fixed description, a row of four rating
 * boxes, a list, and an empty-state panel that starts hidden. createView assigns every lateinit
 * field as it creates the matching view, so it must run before any field is read. setBoxSelected
 * then uses the four box fields to keep exactly one box selected.
 */
package com.landeria.app.scan

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.utils.MZLayout
import com.landeria.app.utils.OSRatingType
import com.landeria.app.utils.bold
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.regular
import com.landeria.app.utils.s
import com.landeria.app.utils.show
import com.landeria.app.views.OSNavigationBar
import com.landeria.app.views.RatingBoxView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.wrapContent

class ScanOCRResultUI : AnkoComponent<BaseActivity> {

    /**
     * The returned ui.view is the relativeLayout, because it is the root view added to this
     * AnkoContext. The screen is rebuilt from scratch on each call and every field is reassigned.
     */
    override fun createView(ui: AnkoContext<BaseActivity>): View {
        with(ui) {
            relativeLayout {
                // The id is needed so the content below can be positioned relative to the bar
                nav = ankoView({ OSNavigationBar(it) }, theme = 0) {
                    id = View.generateViewId()
                }.apply {
                    title = s(R.string.results)
                    rightButton.setImageDrawable(d(R.drawable.ion_android_add_ionicons))
                    rightButton.show = true
                }

                backgroundColor = c(R.color.background)

                verticalLayout {
                    textView {
                        typeface = bold
                        textSize = 19.2f
                        textColor = c(R.color.black_26)
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(19)
                        horizontalMargin = dip(19)
                    }.also {
                        resultCountTextView = it
                    }

                    textView {
                        typeface = regular
                        textSize = 13.4f
                        textColor = c(R.color.black_26)
                        setText(R.string.description_select_product_application)
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(10)
                        horizontalMargin = dip(19)
                    }

                    linearLayout {
                        // All four boxes start unselected and differ only in OSRatingType. Their
                        // widths are 78, 78, 73 and 90, passed through MZLayout.dp.
                        ankoView({ RatingBoxView(it) }, theme = 0) {
                            isSelected = false
                            type = OSRatingType.Breathe
                        }.lparams(MZLayout.dp(78), matchParent) {
                            gravity = Gravity.CENTER
                            rightMargin = MZLayout.dp(5)
                        }.also {
                            breatheBox = it
                        }
                        ankoView({ RatingBoxView(it) }, theme = 0) {
                            isSelected = false
                            type = OSRatingType.Ingest
                        }.lparams(MZLayout.dp(78), matchParent) {
                            rightMargin = MZLayout.dp(5)
                        }.also {
                            ingestBox = it
                        }
                        ankoView({ RatingBoxView(it) }, theme = 0) {
                            isSelected = false
                            type = OSRatingType.Contact
                        }.lparams(MZLayout.dp(73), matchParent) {
                            rightMargin = MZLayout.dp(5)
                        }.also {
                            contactBox = it
                        }
                        ankoView({ RatingBoxView(it) }, theme = 0) {
                            isSelected = false
                            type = OSRatingType.Environment
                        }.lparams(MZLayout.dp(90), matchParent).also {
                            environmentBox = it
                        }
                    }.lparams(matchParent, MZLayout.dp(80)) {
                        topMargin = dip(10)
                        horizontalMargin = dip(12)
                    }

                    ankoView({ RecyclerView(it) }, theme = 0) {
                        // With nested scrolling off, the list does not dispatch its scroll deltas
                        // to a nested-scrolling parent.
                        isNestedScrollingEnabled = false
                        // Setting VERTICAL matches LinearLayoutManager's default orientation, so
                        // this only makes the direction explicit.
                        layoutManager = LinearLayoutManager(context).also { it.orientation = RecyclerView.VERTICAL }
                    }.lparams(matchParent, wrapContent) {
                        verticalMargin = dip(10)
                    }.also {
                        recyclerView = it
                    }

                    scrollView {
                        // The empty-state panel begins with show set to false. It comes after the
                        // list in the column, so it only gets the height left below the list and
                        // the rating row.
                        show = false
                        verticalLayout {
                            setHorizontalGravity(Gravity.CENTER)

                            backgroundColor = c(R.color.background)

                            imageView(R.drawable.icon_grey_search_with_question_mark).lparams(wrapContent, wrapContent) {
                                topMargin = dip(48)
                            }

                            textView {
                                textColor = c(R.color.grey_b4)
                                typeface = regular
                                textSize = 15.4f
                                letterSpacing = .05f
                                setText(R.string.description_nothing_matched_your_search)
                            }.lparams(wrapContent, wrapContent) {
                                topMargin = dip(20)
                            }
                        }.lparams(matchParent, matchParent)
                    }.lparams(matchParent, matchParent).also {
                        noResultView = it
                    }
                }.lparams(matchParent, matchParent) {
                    // below(nav) works only because nav was given a generated id; without an id
                    // the column would overlap the bar at the top.
                    below(nav)
                }
            }
        }
        return ui.view
    }

    /**
     * Reading any of these lateinit fields before createView runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nav: OSNavigationBar

    /**
     * The four box fields are read together by setBoxSelected, so each must have been assigned by
     * the same createView call.
     */
    lateinit var breatheBox: RatingBoxView

    lateinit var ingestBox: RatingBoxView

    lateinit var contactBox: RatingBoxView

    lateinit var environmentBox: RatingBoxView

    lateinit var resultCountTextView: TextView

    lateinit var noResultView: ScrollView

    lateinit var recyclerView: RecyclerView

    /**
     * Clears all four boxes first, then selects the given one. The reverse order would leave
     * nothing selected. Passing a box already selected leaves the same single selection. A box
     * outside the four ends up selected alongside four cleared boxes.
     */
    fun setBoxSelected(box: RatingBoxView) {
        listOf(breatheBox, ingestBox, contactBox, environmentBox).forEach { it.isSelected = false }
        box.isSelected = true
    }

}
