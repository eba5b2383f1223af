/*
 * Builds, with Anko, a screen section that has a products title at the top left, a categories
 * button at the right aligned to the title's bottom edge, and a container below the title that
 * holds a SuperRecyclerView. The two lateinit fields are assigned only while createView runs, so
 * callers must read them after the view is created.
 */
package com.landeria.app.home.product

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.landeria.app.R
import com.landeria.app.base.BaseFragment
import com.landeria.app.utils.c
import com.landeria.app.utils.bryantMedium
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.initSuperRecyclerView

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignBottom
import org.jetbrains.anko.below
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class HomeProductUI: AnkoComponent<BaseFragment> {
    /**
     * Reading this or categoryButton before createView has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var superRecyclerView: SuperRecyclerView
    lateinit var categoryButton: LinearLayout

    override fun createView(ui: AnkoContext<BaseFragment>): View {
        with(ui) {
            relativeLayout {
                val productsText = textView {
                    // The RelativeLayout rules alignBottom and below refer to the title by this
                    // id, so without it the button and list could not be positioned against the
                    // title.
                    id = View.generateViewId()

                    typeface = bryantMedium
                    textSize = 19.2f
                    textColor = c(R.color.black_26)
                    setText(R.string.products)
                }.lparams {
                    leftMargin = dip(19)
                    topMargin = dip(10)
                }

                val categoryBtn = linearLayout {

                    imageView {
                        imageResource = R.drawable.icon_category
                    }.lparams(width = wrapContent, height = wrapContent) {
                        rightMargin = dip(3)
                    }

                    textView {
                        textColor = c(R.color.soft_blue)
                        typeface = semiBold
                        textSize = 14f
                        setText(R.string.categories)
                    }.lparams(width = wrapContent, height = wrapContent) {
                        gravity = Gravity.CENTER
                    }
                }

                // lparams returns the LinearLayout itself, so categoryButton refers to the whole
                // icon-and-text row and gives callers one view to attach clicks to.
                categoryButton = categoryBtn.lparams(width = wrapContent, height = wrapContent) {
                    alignBottom(productsText)
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    rightMargin = dip(19)
                }

                relativeLayout {
                    superRecyclerView = initSuperRecyclerView()

                    // With clipToPadding off, items scroll through the 80dp bottom padding rather
                    // than being cut off at it, which lets the last item scroll up clear of the
                    // bottom 80dp.
                    superRecyclerView.recyclerView.clipToPadding = false
                    superRecyclerView.recyclerView.setPadding(0, 0, 0, dip(80))

                }.lparams {
                    // The list container begins 10dp below the title, which sits 10dp below the
                    // top.
                    below(productsText)
                    topMargin = dip(10)
                }
            }
        }
        return ui.view
    }
}
