/*
 * Builds the notes screen for an owned product with Anko: a relative layout holding a navigation
 * bar, an edit row pinned top right, and a scroll view of labeled fields placed below the bar.
 * createView assigns every lateinit field while it builds, so reading any of them before
 * createView runs throws. The label views get fixed strings here, but the value views start empty
 * and show content only once something assigns their text. No listeners are set in this file.
 */
package com.landeria.app.product.owned.ownedNote

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.landeria.app.R
import com.landeria.app.utils.regular
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.bold
import com.landeria.app.utils.getStatusBarHeight
import com.landeria.app.utils.c
import com.landeria.app.utils.s
import com.landeria.app.views.OSNavigationBar

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.dip
import org.jetbrains.anko.dimen
import org.jetbrains.anko.below
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textView
import org.jetbrains.anko.imageView
import org.jetbrains.anko.custom.ankoView

/**
 * The owner type is Any, so this layout can be set up from any AnkoContext owner.
 */
class OwnedNoteUI: AnkoComponent<Any> {
    /**
     * Holds the edit label and icon in one horizontal row, so one listener attached to this view
     * covers both.
     */
    lateinit var edit: LinearLayout
    lateinit var nav: OSNavigationBar
    lateinit var productName: TextView
    lateinit var purchaseDate: TextView
    lateinit var expireDate: TextView
    lateinit var acquiredFrom: TextView
    lateinit var note: TextView

    override fun createView(ui: AnkoContext<Any>): View {
        with(ui) {
            relativeLayout {
                backgroundColor = c(R.color.background)

                nav = ankoView({ OSNavigationBar(it) }, theme = 0) {
                    // the scroll view below is positioned relative to this id
                    id = View.generateViewId()
                    title = s(R.string.notes)
                    backButton.imageResource = R.drawable.btn_topbar_white_back_btn
                }

                // The edit row is a sibling of nav in the relative layout, not a child of it.
                // Because it is added after nav, it is drawn on top where the two overlap at the
                // top edge.
                edit = linearLayout {
                    textView {
                        typeface = regular
                        textSize = 14f
                        textColor = c(R.color.white)
                        setText(R.string.edit)
                    }.lparams {
                        rightMargin = dip(5)
                    }
                    imageView {
                        imageResource = R.drawable.icon_white_edit
                    }
                    gravity = Gravity.CENTER_VERTICAL
                }.lparams(wrapContent, dimen(R.dimen.custom_actionbar_height)) {
                    alignParentRight()
                    // This pushes the row down by the status bar height, so its band begins just
                    // below that offset and not at the very top of the screen.
                    topMargin = getStatusBarHeight()
                    rightMargin = dip(19.4f)
                }

                // A ScrollView takes a single child, so every field sits inside one vertical
                // layout. below(nav) keeps that content from starting under the bar.
                scrollView {
                    verticalLayout {
                        setPadding(dip(19.2f), dip(17.5f), dip(19.2f), dip(17.5f))
                        // This is the heading line. It uses the largest text size and a bold face.
                        productName = textView {
                            textSize = 17.3f
                            textColor = c(R.color.black_26)
                            typeface = bold
                        }

                        // Each date row puts the label and the value side by side. The margins are
                        // fixed dp values, so whether the two values line up depends on how wide
                        // the label strings are.
                        linearLayout {
                            textView {
                                textSize = 13.4f
                                textColor = c(R.color.black_26)
                                typeface = semiBold
                                text = s(R.string.purchase_date)
                            }

                            purchaseDate = textView {
                                textSize = 13.4f
                                textColor = c(R.color.black_26)
                                typeface = regular
                            }.lparams {
                                leftMargin = dip(15f)
                            }
                        }.lparams {
                            topMargin = dip(8)
                        }

                        linearLayout {
                            textView {
                                textSize = 13.4f
                                textColor = c(R.color.black_26)
                                typeface = semiBold
                                text = s(R.string.expiry_date)
                            }

                            expireDate = textView {
                                textSize = 13.4f
                                textColor = c(R.color.black_26)
                                typeface = regular
                            }.lparams {
                                leftMargin = dip(33.5f)
                            }
                        }.lparams {
                            topMargin = dip(4)
                        }

                        // Acquired-from and notes stack the label above the value, unlike the date
                        // rows, so long values can wrap across the full width.
                        textView {
                            textSize = 13.4f
                            textColor = c(R.color.black_26)
                            typeface = semiBold
                            setText(R.string.acquired_from)
                        }.lparams {
                            topMargin = dip(19.6f)
                        }
                        acquiredFrom = textView {
                            textSize = 13.4f
                            textColor = c(R.color.black_26)
                            typeface = regular
                        }.lparams {
                            rightMargin = dip(4f)
                        }

                        textView {
                            textSize = 13.4f
                            textColor = c(R.color.black_26)
                            typeface = semiBold
                            text = s(R.string.notes)
                            setText(R.string.notes)
                        }.lparams {
                            topMargin = dip(9.6f)
                        }
                        // The height wraps its content, so a long note makes the vertical layout
                        // taller and the scroll view then scrolls it.
                        note = textView {
                            textSize = 13.4f
                            textColor = c(R.color.black_26)
                            typeface = regular
                        }.lparams {
                            rightMargin = dip(5f)
                        }
                    }.lparams(matchParent, wrapContent)
                }.lparams(matchParent, matchParent) {
                    below(nav)
                }
            }
        }
        // ui.view is the root relative layout created inside with(ui).
        return ui.view
    }
}
