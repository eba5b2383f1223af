/*
 * Builds a screen layout in code with Anko: a navigation bar at the top, a "done" button overlaid
 * on its right side, a rounded search field below it, and a list with sticky headers filling the
 * rest of the screen. createView builds the views and assigns them to the public lateinit fields,
 * so the hosting activity can reach them once the view exists. Sibling positions are set with
 * RelativeLayout rules, so every view that another view is placed below gets a generated id before
 * that rule is applied.
 */
package com.landeria.app.share

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout

import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.utils.regular
import com.landeria.app.utils.getStatusBarHeight
import com.landeria.app.utils.c
import com.landeria.app.utils.s
import com.landeria.app.views.OSNavigationBar

import group.infotech.drawable.dsl.Corners
import group.infotech.drawable.dsl.solidColor

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.button
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

import se.emilsjolander.stickylistheaders.StickyListHeadersListView

class HealthListUI: AnkoComponent<BaseActivity> {
    /**
     * These fields are assigned only inside createView, so reading any of them before that call
     * throws UninitializedPropertyAccessException.
     */
    lateinit var searchField: EditText
    lateinit var nav: OSNavigationBar
    lateinit var listView: StickyListHeadersListView
    lateinit var searchView: RelativeLayout
    lateinit var doneButton: Button

    override fun createView(ui: AnkoContext<BaseActivity>): View = with(ui) {
        relativeLayout {
            backgroundColor = c(R.color.background)

            // The generated id is required for the search row's below(nav) rule, because
            // RelativeLayout resolves sibling rules by view id.
            nav = ankoView({ OSNavigationBar(it) }, theme = 0) {
                id = View.generateViewId()
            }
            // The button is added after the navigation bar, so it is drawn on top of it, and it is
            // positioned against the parent rather than against the bar.
            doneButton = button {
                background = null
                textColor = Color.WHITE
                typeface = regular
                letterSpacing = 0.05f
                textSize = 14f
                setAllCaps(false)
                // A zero minimum width and a null background let the button shrink to the width of
                // its text.
                minWidth = dip(0)
                includeFontPadding = false
                setText(R.string.done)
            }.lparams {
                alignParentRight()
                width = wrapContent
                rightMargin = dip(-10)
                // Adding the status bar height moves the button below the status bar, in line with
                // the navigation bar's content, and the -3dp nudges it up slightly.
                topMargin = dip(-3) + getStatusBarHeight()
            }
            searchView = relativeLayout {
                backgroundColor = c(R.color.background)
                id = View.generateViewId()
                relativeLayout {
                    val backgroundDrawable = GradientDrawable().apply {
                        gradientType = GradientDrawable.LINEAR_GRADIENT
                        shape = GradientDrawable.RECTANGLE
                        solidColor = c(R.color.white_f0)
                        val corners = Corners(0f)
                        cornerRadius = 0f
                        // A 19dp radius is more than half of the 36dp box height (18dp), so the
                        // ends of the field are fully rounded.
                        cornerRadius = dip(19).toFloat()
                        // Per-corner radii replace the uniform radius only when any of them is set
                        if (corners.topLeft != 0f || corners.topRight != 0f || corners.bottomLeft != 0f
                                || corners.bottomRight != 0f) {
                            cornerRadii = floatArrayOf(corners.topLeft, corners.topLeft, corners.topRight,
                                    corners.topRight, corners.bottomRight, corners.bottomRight,
                                    corners.bottomLeft, corners.bottomLeft)
                        }
                    }
                    background = backgroundDrawable
                    imageView {
                        setImageResource(R.drawable.icon_search)
                    }.lparams {
                        width = dip(17)
                        leftMargin = dip(21)
                        centerVertically()
                    }
                    searchField = editText {
                        hintTextColor = c(R.color.warm_grey)
                        hint = s(R.string.search)
                        textSize = 13f
                        typeface = regular
                        letterSpacing = 0.03f
                        background = null
                        setSingleLine(true)
                    }.lparams {
                        // The 49dp margin clears the icon, which ends at 21 + 17 = 38dp, leaving
                        // an 11dp gap before the text starts.
                        leftMargin = dip(49)
                        rightMargin = dip(21)
                    }
                }.lparams {
                    width = matchParent
                    horizontalMargin = dip(19)
                    height = dip(36)
                    // Centering a 36dp box in the 57dp row leaves 10.5dp above and below it.
                    centerInParent()
                }
            }.lparams(width = matchParent, height = dip(57)) {
                // The searchView id generated above is what lets the list use below(searchView).
                below(nav)
            }
            listView = ankoView({ StickyListHeadersListView(it) }, theme = 0) {
                // Rows can draw into the list's padding area instead of being clipped at its edge.
                clipToPadding = false
            }.lparams {
                width = matchParent
                height = matchParent
                below(searchView)
            }
        }
        // AnkoContext.view returns the root RelativeLayout built above, which becomes the result
        // of createView.
        view
    }
}
