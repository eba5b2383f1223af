/*
 * Builds the list screen with Anko. A navigation bar sits on top, and a list fills the rest of a
 * relative layout below it. Both views are kept in lateinit fields, which the activity can read
 * only after setContentView has run createView.
 */
package com.landeria.app.share

import android.app.Activity
import android.view.View
import android.widget.ListView
import com.landeria.app.R
import com.landeria.app.utils.c
import com.landeria.app.views.OSNavigationBar
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.listView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout

class SubcategoryListUI : AnkoComponent<Activity> {
    lateinit var nav : OSNavigationBar
    lateinit var listView : ListView
    override fun createView(ui: AnkoContext<Activity>): View = with(ui) {
        relativeLayout {
            nav = ankoView({ OSNavigationBar(it) }, theme = 0) {
                // The bar needs an id so that below(nav) can place the list under it.
                id = View.generateViewId()
            }
            backgroundColor = c(R.color.background)
            listView = listView {

            }.lparams(matchParent, matchParent) {
                below(nav)
            }

        }
        view
    }
}
