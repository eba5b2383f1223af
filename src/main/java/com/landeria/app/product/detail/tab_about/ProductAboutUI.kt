/*
 * Builds the about tab's view tree. A relative layout wraps one vertical column holding a category
 * heading and value, a divider, a description block and a contributor line. The value TextViews
 * and the description container are kept as lateinit fields. They are assigned only while
 * createView runs, so the owner must call createView before reading them. The fragment then fills
 * their text and toggles descView.
 */
package com.landeria.app.product.detail.tab_about

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.landeria.app.R
import com.landeria.app.base.BaseFragment
import com.landeria.app.utils.c
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.regular
import com.landeria.app.utils.gone
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.view

class ProductAboutUI : AnkoComponent<BaseFragment> {

  /**
   * These four fields are set inside createView and are the only handles the owner has into the
   * built views.
   */
  lateinit var descValueTextView: TextView
  lateinit var descView: ViewGroup
  lateinit var categoryValueTextView: TextView
  lateinit var contributorValueTextView: TextView

  /**
   * apply returns the AnkoContext itself, and its view property yields the root relative layout
   * built inside.
   */
  override fun createView(ui: AnkoContext<BaseFragment>): View = ui.apply {

      relativeLayout {

          verticalLayout {

            textView {
              typeface = semiBold
              textSize = 15.4f
              textColor = c (R.color.black_26)
              setText(R.string.category)
            }

            // This starts empty and gets its text only from the owner.
            categoryValueTextView = textView {
              typeface = regular
              textSize = 13.4f
              textColor = c (R.color.black_26)
            }.lparams {
              topMargin = dip(5)
            }

            // Draws a 1dp-high grey rule with 12dp of space above and below.
            view {
              backgroundColor = c(R.color.inactive_grey)
            }.lparams {
              height = dip(1)
              verticalMargin = dip(12)
            }

            // This block starts gone so that a missing description leaves no empty heading or gap.
            descView = verticalLayout {

              gone()

              textView {
                typeface = semiBold
                textSize = 15.4f
                textColor = c (R.color.black_26)
                setText(R.string.description)
              }

              descValueTextView = textView {
                typeface = regular
                textSize = 13.4f
                textColor = c (R.color.black_26)
              }.lparams {
                topMargin = dip(5)
              }

              // The divider sits inside descView, so it hides and shows together with the
              // description.
              view {
                backgroundColor = c(R.color.inactive_grey)
              }.lparams {
                height = dip(1)
                verticalMargin = dip(12)
              }

              }

            // Unlike the other value texts, this uses a lighter grey.
            contributorValueTextView = textView {
              typeface = regular
              textSize = 13.4f
              textColor = c (R.color.grey_b4)
            }.lparams {
              topMargin = dip(5)
            }

          }.lparams {
            // The column fills the width, inset 19dp on each side and 15dp at top and bottom.
            width = matchParent
            horizontalMargin = dip(19)
            verticalMargin = dip(15)
          }

      }

    }.view

}
