/*
 * Builds the tutorial layout: a full-screen RecyclerView that scrolls horizontally over a dark
 * background and snaps one page at a time. The recyclerView field is filled only while the view is
 * created, so callers must run setContentView before using it.
 */
package com.landeria.app.tutorial

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.setBackgroundColorResource

class TutorialUI : AnkoComponent<BaseActivity> {

    lateinit var recyclerView: RecyclerView

    override fun createView(ui: AnkoContext<BaseActivity>): View = with (ui) {

        relativeLayout {

            recyclerView = ankoView({ RecyclerView(it) }, theme = 0) {

                layoutManager = LinearLayoutManager(context, LinearLayout.HORIZONTAL, false)

                // The snap helper settles each scroll or fling on a single item, so with full-size
                // items exactly one page shows at rest.
                val snapHelper = PagerSnapHelper()
                snapHelper.attachToRecyclerView(this)
                setBackgroundColorResource(R.color.black_80)

            }.lparams {
                width = matchParent
                height = matchParent
            }
        }
    }

}
