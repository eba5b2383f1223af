/*
 * Builds the category screen layout in code: a full-size two-column RecyclerView inside a
 * RelativeLayout, kept in recyclerView so the fragment can pad it and attach its adapter.
 */
package com.landeria.app.home.category

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import com.landeria.app.utils.GridSpacingItemDecoration
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout

class HomeCategoryUI : AnkoComponent<HomeCategoryFragment> {

    lateinit var recyclerView: RecyclerView
    override fun createView(ui: AnkoContext<HomeCategoryFragment>) = with(ui) {

        relativeLayout {

            //- Category List
            recyclerView = ankoView({ RecyclerView(it) }, theme = 0) {
                layoutManager = GridLayoutManager(context, 2)

                // Space between grid
                val space = context.dip(10)
                val spacing = context.dip(20)
                // The span count of 2 must match the GridLayoutManager column count above.
                addItemDecoration(GridSpacingItemDecoration(2, spacing, space, true))

                // add margin to top and bottom
                clipToPadding = false
                // With clipToPadding off, items scroll through this 10dp band instead of being cut
                // at it.
                setPadding(0, context.dip(10), 0, context.dip(10))
            }.lparams(matchParent, matchParent)

        }

        view
    }
}
