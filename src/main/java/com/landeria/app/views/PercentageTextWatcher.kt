/*
 * A TextWatcher tied to one EditText. Creating it replaces that field's key listener at once, and
 * its three change callbacks leave the text untouched.
 */
package com.landeria.app.views

import android.text.Editable
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.widget.EditText

class PercentageTextWatcher(val editText: EditText): TextWatcher {
    init {
        // Only digits and a decimal point can be typed
        editText.keyListener = DigitsKeyListener.getInstance("0123456789.")
    }

    override fun afterTextChanged(editable: Editable) {}
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

}
