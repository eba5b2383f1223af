/*
 * Builds the screen in code with Anko: a vertical column with a titled navigation bar above a
 * RelativeLayout. That layout stacks the refreshable list and an empty-state panel. createView
 * assigns the lateinit view fields while it builds. The activity can therefore read nav,
 * superRecyclerView and noResultView only after setContentView has run this component.
 */
package com.landeria.app.profile.contributionHistory

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.landeria.app.R
import com.landeria.app.utils.c
import com.landeria.app.utils.regular
import com.landeria.app.utils.initSuperRecyclerView
import com.landeria.app.utils.s
import com.landeria.app.utils.show
import com.landeria.app.views.OSNavigationBar

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

class ContributionHistoryUI : AnkoComponent<Context> {

  override fun createView(ui: AnkoContext<Context>): View {
    return ui.apply {
      verticalLayout {
        backgroundColor = c(R.color.background)

        // A theme of 0 applies no extra theme wrapper to the navigation bar's context.
        nav = ankoView({ OSNavigationBar(it) }, theme = 0) {
          id = View.generateViewId()
        }.apply {
          title = s(R.string.contributed_history)
        }

        relativeLayout {

          // Added before the empty-state panel, so the panel declared after it is drawn above the
          // list.
          superRecyclerView = initSuperRecyclerView()

          // This view fills the RelativeLayout on top of the list and starts hidden. show
          // toggles it for the empty state.
          noResultView = verticalLayout {
            show = false
            setHorizontalGravity(Gravity.CENTER)
            // An opaque background lets the panel fully hide the list beneath it when shown.
            backgroundColor = c(R.color.background)

            imageView {
              setImageResource(R.drawable.icon_grey_search_with_question_mark)
            }.lparams {
              topMargin = context.dip(48)
            }

            textView {
              textColor = c(R.color.grey_b4)
              typeface = regular
              textSize = 15.4f
              // Letter spacing is measured in ems, so 1.25 / 25 gives 0.05 em.
              letterSpacing = 1.25f / 25f
              textAlignment = View.TEXT_ALIGNMENT_CENTER
              setText(R.string.empty_contribution_history)
            }.lparams {
              topMargin = context.dip(20)
              horizontalMargin = context.dip(19)
            }
          }.lparams(width = matchParent, height = matchParent)

        }.lparams {
          // Leaves a 10dp gap between the navigation bar and the list area.
          topMargin = context.dip(10)
        }

      }
    }.view
  }


  // Views
  lateinit var nav: OSNavigationBar
  /**
   * Assigned inside createView; reading it before then throws.
   */
  lateinit var superRecyclerView: SuperRecyclerView
  lateinit var noResultView: LinearLayout

}
