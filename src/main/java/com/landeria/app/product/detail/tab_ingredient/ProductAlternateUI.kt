/*
 * Builds the view for the alternatives tab: a vertical layout holding one scroll-aware list with
 * 10dp top and bottom margins. The fragment reads recyclerView after createView.
 */
package com.landeria.app.product.detail.tab_ingredient

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.landeria.app.base.BaseFragment
import com.landeria.app.views.ScrollDetectRecyclerView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.wrapContent

class ProductAlternateUI: AnkoComponent<BaseFragment> {
    lateinit var recyclerView: ScrollDetectRecyclerView
    override fun createView(ui: AnkoContext<BaseFragment>): View = with(ui) {
        verticalLayout {
            // The 0 is the theme argument of ankoView.
            recyclerView = ankoView({ ScrollDetectRecyclerView(it) }, 0) {
                // Nested scrolling is off and the height wraps its content, so an enclosing scroll
                // container moves the list.
                isNestedScrollingEnabled = false
                layoutManager = LinearLayoutManager(context).apply {
                    orientation = LinearLayoutManager.VERTICAL
                }
            } .lparams(matchParent, wrapContent) {
                verticalMargin = dip(10)
            }
        }
        view
    }
}
