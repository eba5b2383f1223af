/*
 * Builds the ingredient list screen in code with Anko: a title text, and below it an included
 * super_recycler layout that fills the rest of a RelativeLayout. The list's SuperRecyclerView is
 * kept in a field so the fragment can set its adapter and listeners after createView has run.
 */
package com.landeria.app.home.product

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.RelativeLayout
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.landeria.app.R
import com.landeria.app.base.BaseFragment
import com.landeria.app.utils.c
import com.landeria.app.utils.bryantMedium
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.below
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.include
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class HomeIngredientUI : AnkoComponent<BaseFragment> {
    override fun createView(ui: AnkoContext<BaseFragment>): View = with(ui) {
        relativeLayout {
            val title = textView(R.string.ingredients) {
                // A generated id is needed so that below(title) can anchor the list under the
                // title.
                id = View.generateViewId()
                typeface = bryantMedium
                textSize = 19.2f
                textColor = c(R.color.black_26)
            }.lparams {
                leftMargin = dip(19)
                topMargin = dip(10)
            }
            val superRecycler = include<RelativeLayout>(R.layout.super_recycler).lparams(matchParent, matchParent) {
                below(title)
                topMargin = dip(10)
            }
            // superRecyclerView is lateinit and is assigned here, so reading it before createView
            // throws.
            superRecyclerView = superRecycler.find(R.id.list)
            superRecyclerView.apply {
                isNestedScrollingEnabled = true
                val layoutManager = LinearLayoutManager(context).apply {
                    orientation = LinearLayoutManager.VERTICAL
                }

                recyclerView.layoutManager = layoutManager
                // With clipping off and 80dp of bottom padding, the last row can scroll clear of
                // the bottom edge while rows still draw through the padded area.
                recyclerView.clipToPadding = false
                recyclerView.setPadding(0, 0, 0, dip(80))
            }
        }
    }

    // Views
    lateinit var superRecyclerView: SuperRecyclerView
}
