/*
 * Builds, with Anko, a screen with a heading above a SuperRecyclerView inflated from a shared
 * layout. createView sets the list up for vertical scrolling and stores it in superRecyclerView,
 * so createView must run before anything reads that property.
 */
package com.landeria.app.home.health

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.RelativeLayout

import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.landeria.app.R
import com.landeria.app.base.BaseFragment
import com.landeria.app.utils.bryantMedium
import com.landeria.app.utils.c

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

class HomeHealthUI : AnkoComponent<BaseFragment> {


  override fun createView(ui: AnkoContext<BaseFragment>)
  = with(ui) {

    relativeLayout {
      val title = textView {
        // A generated id is needed because below(title) positions the list by this view's id.
        id = View.generateViewId()
        typeface = bryantMedium
        textSize = 19.2f
        textColor = c(R.color.black_26)
        setText(R.string.health_effect)
      }.lparams {
        leftMargin = dip(19)
        topMargin = dip(10)
      }

      include<RelativeLayout>(R.layout.super_recycler).lparams(matchParent, matchParent) {
        below(title)
        topMargin = dip(10)
      }.apply {
        // This assignment initializes the lateinit field; reading it before createView throws
        // UninitializedPropertyAccessException.
        superRecyclerView = find(R.id.list)
        superRecyclerView.apply {
          superRecyclerView.isNestedScrollingEnabled = true

          val layoutManager = LinearLayoutManager(context)
          layoutManager.orientation = LinearLayoutManager.VERTICAL
          recyclerView.layoutManager = layoutManager
          // With clipping off, the 80dp bottom padding lets the last rows scroll clear of the
          // bottom edge instead of being cut off.
          recyclerView.clipToPadding = false
          recyclerView.setPadding(0,0,0, dip(80))
        }
      }

    }

    view
  }

  lateinit var superRecyclerView: SuperRecyclerView

}
