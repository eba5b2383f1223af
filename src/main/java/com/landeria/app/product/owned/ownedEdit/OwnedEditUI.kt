/*
 * Builds the screen for adding notes to an owned product: a navigation bar on top and, below it, a
 * scrolling vertical form with a product-name heading, two select-style buttons for purchase and
 * expiry dates, a text field for where the item was acquired, a notes area and a submit button.
 * createView stores each view a caller needs in a lateinit property, so the caller can fill it and
 * attach listeners. Reading any of those properties before createView has run throws
 * UninitializedPropertyAccessException. No data or listeners are set up here.
 */
package com.landeria.app.product.owned.ownedEdit

import android.text.InputFilter
import android.view.View
import android.widget.TextView
import com.landeria.app.R
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.bold
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.s
import com.landeria.app.views.OSButton
import com.landeria.app.views.OSEditText
import com.landeria.app.views.OSNavigationBar
import com.landeria.app.views.OSTextArea
import com.landeria.app.views.osTextArea
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.lines
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class OwnedEditUI : AnkoComponent<Any> {

    lateinit var nav: OSNavigationBar
    lateinit var productName: TextView
    lateinit var purchaseDate: OSButton
    lateinit var expiryDate: OSButton
    lateinit var fromField: OSEditText
    lateinit var noteTextArea: OSTextArea
    lateinit var saveBtn: OSButton

    override fun createView(ui: AnkoContext<Any>): View = ui.apply {
        relativeLayout {
            backgroundColor = c(R.color.background)
            // Lets the root layout itself take focus in touch mode, so focus has a target other
            // than the form's edit fields.
            isFocusableInTouchMode = true

            nav = ankoView({ OSNavigationBar(it) }, theme = 0) {
                // The bar needs an id because the RelativeLayout rule below(nav) on the scroll
                // view anchors to that id; without one the form would not sit under the bar.
                id = View.generateViewId()
                title = s(R.string.add_product_notes)
                backButton.setImageResource(R.drawable.btn_topbar_white_back_btn)
            }

            scrollView {
                verticalLayout {
                    // dip converts to pixels by screen density, e.g. 19.2 on a density of 2.0
                    // gives 38.4, which becomes 38 px.
                    setPadding(dip(19.2f), dip(17.5f), dip(19.2f), dip(28.5f))

                    // Created with no text; whoever holds this property must set the product name.
                    productName = textView {
                        typeface = bold
                        textSize = 17.3f
                        textColor = c(R.color.black_26)
                    }

                    textView {
                        typeface = semiBold
                        textSize = 13.4f
                        textColor = c(R.color.black_26)
                        text = s(R.string.purchase_date)
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(7.9f)
                    }

                    // The init block is empty, so this button's label and click behaviour are left
                    // to whoever holds purchaseDate; expiryDate below is built the same way.
                    purchaseDate = ankoView({ OSButton(it, OSButton.ButtonType.select) }, theme = 0) {
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(5)
                    }

                    textView {
                        typeface = semiBold
                        textSize = 13.4f
                        textColor = c(R.color.black_26)
                        text = s(R.string.expiry_date)
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(19.4f)
                    }

                    expiryDate = ankoView({ OSButton(it, OSButton.ButtonType.select) }, theme = 0) {
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(5)
                    }

                    textView {
                        typeface = semiBold
                        textSize = 13.4f
                        textColor = c(R.color.black_26)
                        text = s(R.string.acquired_from)
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(19.4f)
                    }

                    fromField = ankoView({ OSEditText(it, OSEditText.FieldType.text) }, theme = 0) {
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(5)
                    }

                    textView {
                        typeface = semiBold
                        textSize = 13.4f
                        textColor = c(R.color.black_26)
                        text = s(R.string.notes)
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(19.4f)
                    }

                    // Unlike its siblings this view gets no lparams call here, so its layout
                    // params are whatever osTextArea supplies.
                    noteTextArea = osTextArea().apply {
                        // Caps the notes at 500 characters; assigning a new array replaces any
                        // input filters the view already had.
                        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(500))
                        // Fixes the area's height at seven lines of text.
                        lines = 7
                    }

                    saveBtn = ankoView({ OSButton(it, OSButton.ButtonType.normal) }, theme = 0) {
                        background = d(R.drawable._shape_filled_gradient_button)
                        titleView.typeface = semiBold
                        titleView.textColor = c(R.color.white)
                        titleView.textSize = 16f
                        text = s(R.string.submit)
                    }.lparams(matchParent, dip(51.8f)) {
                        topMargin = dip(15.7f)
                    }
                }
            }.lparams(wrapContent, wrapContent) {
                // Places the scroll view under the navigation bar, which relies on the id
                // generated for the bar.
                below(nav)
            }
        }
    }.view
}
