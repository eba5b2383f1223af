/*
 * A multi-line text input with fixed styling. Every constructor runs commonInit, so the view looks
 * the same whether it is built in code or inflated from XML.
 */
package com.landeria.app.views

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import com.landeria.app.R
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.regular
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.textColor

class OSTextArea : EditText {
    constructor(context: Context?) : super(context) {
        commonInit()
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        commonInit()
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        commonInit()
    }
    private fun commonInit() {
        // This runs after the super constructor has applied any XML attributes, so these settings
        // replace matching values given in the layout.
        backgroundDrawable = d(R.drawable._shape_text_area_background)
        setPadding(dip(10),dip(10),dip(10),dip(10))
        // Text starts at the top of the box instead of being centred vertically.
        gravity = Gravity.TOP
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        typeface = regular
        textSize = 13f
        letterSpacing = 0.04f
        textColor = c(R.color.black_26)
        hintTextColor = c(R.color.inactive_grey)
    }
}
