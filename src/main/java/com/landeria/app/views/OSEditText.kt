/*
 * Builds a labelled input field as a RelativeLayout: an edit text with an error label under it,
 * and a right-aligned slot that holds either a validation icon or a drop-down arrow. The FieldType
 * is read in init to set input type, font and per-type behaviour, and commonInit then wires edit,
 * focus and icon handling. Each edit runs validateInput, which pushes a Boolean into isValid, and
 * the isValid subscriber turns it into a check or warning icon. Focus changes feed isActiveStyle.
 * Init must run before anything touches the lateinit views, and type must already be set when it
 * does.
 */
package com.landeria.app.views

import android.app.Activity
import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AppCompatActivity
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.jakewharton.rxbinding2.widget.RxTextView
import com.landeria.app.R
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.regular
import com.landeria.app.utils.isValidEmail
import com.landeria.app.utils.isValidPassword
import com.landeria.app.utils.show
import com.velvinex.app.base.BaseActivity

import io.reactivex.subjects.BehaviorSubject

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onFocusChange

import timber.log.Timber

class OSEditText : RelativeLayout {

    /**
     * Set from the construction context in commonInit after init has run. It is used to post
     * validation and style updates to the main thread and, for select fields, to reach
     * BaseActivity.
     */
    var activityContext: Activity? = null

    lateinit var errorLabel: TextView

    lateinit var validationImage: ImageView

    lateinit var selectArrowImage: ImageView

    /**
     * Read once in init to configure the field and again on every edit in validateInput, so
     * changing type after construction affects validation but not the input setup.
     */
    enum class FieldType {
        text,
        username,
        email,
        passcode,
        password,
        passwordNoValidation,
        confirmPassword,
        select,
        readOnly
    }

    lateinit var textfield: TextInputEditText

    var type: FieldType = FieldType.text

    /**
     * For text fields this turns the minLength check on; with validation off it decides whether
     * empty text counts as invalid.
     */
    var isRequired: Boolean = false

    /**
     * Checked only for required text fields, as length >= minLength, so the default 0 accepts
     * empty text.
     */
    var minLength: Int = 0

    // Only forwarded to the text field; the getter keeps returning the initial value.
    var hintText: String? = null
        set(value) {
            textfield.setHint(value)
        }

    var errorText: String? = null
        set(value) {
            errorLabel.setText(value)
            // Null and empty both hide the label, so "" clears an error just as null does; any
            // non-empty message shows it.
            if (value == null) {
                errorLabel.show = false
            } else {
                errorLabel.show = value.isNotEmpty()
            }
        }

    // Applied as an input filter; the getter keeps returning the initial value.
    var maxLength: Int = -1
        set(value) {
            // Values of -1 or below leave the filters as they are; any other value replaces the
            // whole filter array with this one filter.
            if (value > -1) {
                textfield.filters = arrayOf(InputFilter.LengthFilter(value))
            }
        }

    /**
     * A BehaviorSubject, so a late subscriber at once receives the last result. Nothing is emitted
     * before the first edit, because the initial text event is skipped.
     */
    var isValid: BehaviorSubject<Boolean> = BehaviorSubject.create()

    var isNeedValidation: Boolean = true
        set(value) {
            field = value
            // Turning validation off hides the icon at once; turning it back on does not show it
            // again until isValid emits.
            if (!field) {
                validationImage.show = false
            }
        }

    /**
     * True while the field has focus or holds text; the value is set only inside runOnUiThread.
     */
    var isActiveStyle: MutableLiveData<Boolean> = MutableLiveData()

    var text: String?
        get() {
            return textfield.text.toString()
        }
        set(value) {
            textfield.setText(value)
        }

    constructor(context: Context?) : super(context) {
        commonInit()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        commonInit()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        commonInit()
    }

    constructor(context: Context?, type: FieldType) : super(context) {
        // Assigned before commonInit because init reads type to choose the input setup; the other
        // constructors keep FieldType.text.
        this.type = type
        commonInit()
    }

    private fun commonInit() {
        // Init must come first: it assigns the lateinit views that the code below and the property
        // setters depend on.
        init()
        // The context must be an AppCompatActivity; any other context makes this cast throw during
        // construction.
        activityContext = context as AppCompatActivity

        // afterTextChangeEvents emits the current text on subscribe; skipInitialValue drops that,
        // so validation starts with the first real edit.
        RxTextView.afterTextChangeEvents(textfield)
                .skipInitialValue()
                .subscribe({
                    validateInput()
                })

        textfield.onFocusChange { v, hasFocus ->

            activityContext?.runOnUiThread {
                if (hasFocus) {
                    isActiveStyle.setValue(true)
                } else {
                    // On blur the active style stays only if there is text: "abc" keeps true,
                    // while "" sets false.
                    isActiveStyle.value = !text.isNullOrEmpty()
                }
            }
        }

        this.isValid.subscribe {
            Timber.tag("validation").d("isValid live: " + this.isValid.toString())
            // Empty text or disabled validation hides the icon whatever the result; otherwise true
            // shows the correct-info drawable and false the warning drawable.
            if (!text.isNullOrEmpty() && isNeedValidation) {
                validationImage.show = true
                validationImage.alpha = 1f
                validationImage.setImageDrawable(
                        when (it) {
                            true -> {
                                d(R.drawable.icon_correct_info)
                            }
                            false -> {
                                d(R.drawable.icon_warning)
                            }
                            else -> {
                                null
                            }
                        }
                )
            } else {
                validationImage.show = false
            }
        }
    }

    /**
     * Only disables the edit text; the icon and error label stay as they are.
     */
    fun disableEditing() {
        textfield.isEnabled = false
    }

    /**
     * Computes validity from the current text and type and pushes it into isValid, which drives
     * the icon subscriber set up in commonInit.
     */
    private fun validateInput() {
        val textString = textfield.text.toString()
        // With validation off, a required field is valid only when non-empty and an optional one
        // always; the type switch below still runs after this.
        if (!isNeedValidation) {
            if (isRequired) {
                isValid.onNext(textString.isNotEmpty())
            } else {
                isValid.onNext(true)
            }
        }

        var valid = true
        // Username, passcode, confirmPassword and readOnly reach the empty branch and emit
        // nothing, so isValid keeps its last value for them.
        when (type) {
            FieldType.text -> {
                if (isRequired) {
                    Timber.tag("validation").d("field: %s  valid:%s", textfield.hint, valid.toString())
                    // Example: with minLength 3, "ab" gives false and "abc" gives true; an
                    // optional text field stays true.
                    valid = textString.length >= this.minLength
                }
                // Emissions are posted to the main thread because the isValid subscriber changes
                // views.
                activityContext?.runOnUiThread {
                    isValid.onNext(valid)
                }
            }
            FieldType.password -> {
                activityContext?.runOnUiThread {
                    isValid.onNext(textfield.text.toString().isValidPassword())
                }
            }

            FieldType.passwordNoValidation -> {
                activityContext?.runOnUiThread {
                    isValid.onNext(textfield.text.toString().length >= 0)
                }
            }

            FieldType.email -> {
                activityContext?.runOnUiThread {
                    isValid.onNext(textfield.text.toString().isValidEmail())
                }
            }
            FieldType.select -> {
                activityContext?.runOnUiThread {
                    // A select field counts as valid once any value has been placed in it.
                    isValid.onNext(textfield.text!!.length > 0)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Builds the view tree into this layout through an Anko delegate, then applies the per-type
     * setup. The views are assigned before the when, so setters such as maxLength can use
     * textfield.
     */
    private fun init() = AnkoContext.createDelegate(this).apply {
        relativeLayout {
            layoutParams = LayoutParams(matchParent, wrapContent)

            verticalLayout {
                layoutParams = LinearLayout.LayoutParams(matchParent, LinearLayout.LayoutParams.WRAP_CONTENT)

                textfield = ankoView({ TextInputEditText(it) }, theme = 0) {
                    background = resources.getDrawable(R.drawable._input_background)
                    textSize = 13.4f
                    typeface = regular
                    setPadding(0, 0, dip(20), dip(6))
                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(0)
                    bottomPadding = dip(5)
                }

                // Shown under the field while errorText holds a message.
                errorLabel = textView {
                    show = false
                    textSize = 11.5f
                    typeface = regular
                    textColor = c(R.color.warning_red)
                }
            }

            validationImage = imageView {
                show = false
                setImageResource(R.drawable.icon_correct_info)
            }.lparams {
                alignParentRight()
                topMargin = dip(2)
            }

            // Marks a select field, in the same place as the validation icon.
            selectArrowImage = imageView {
                show = false
                setImageResource(R.drawable.icon_arrow_down)
            }.lparams {
                alignParentRight()
                topMargin = dip(2)
            }
        }

        when (type) {
            FieldType.text -> {
                textfield.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }
            FieldType.username -> {
                textfield.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }
            FieldType.passcode -> {

                textfield.textAlignment = View.TEXT_ALIGNMENT_CENTER
                textfield.typeface = regular
                textfield.maxEms = 1
                textfield.inputType = InputType.TYPE_CLASS_NUMBER

                // Goes through the maxLength setter, which installs a one-character LengthFilter.
                maxLength = 1

                // Extra bottom padding while the digit field is empty
                RxTextView.afterTextChangeEvents(textfield).subscribe {
                    if ("${it.editable()}".isNotEmpty().not()) {
                        textfield.bottomPadding = ctx.dip(15)
                    }
                }
            }
            FieldType.password, FieldType.confirmPassword -> {
                textfield.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                // A password type switches the field to a monospace font, so its own font is set again.
                textfield.typeface = regular
                textfield.transformationMethod = PasswordTransformationMethod.getInstance()
            }

            FieldType.passwordNoValidation -> {
                textfield.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                textfield.typeface = regular
                textfield.transformationMethod = PasswordTransformationMethod.getInstance()
            }

            FieldType.email -> {
                textfield.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }

            FieldType.select -> {
                textfield.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                // Shows the arrow in the slot that the validation icon also uses.
                selectArrowImage.show = true

                // Selection fields never show the keyboard
                textfield.onFocusChange { v, hasFocus ->
                    if (hasFocus) {
                        (activityContext as? BaseActivity)?.run {
                            // Runs only when the activity is a BaseActivity. activityContext is
                            // still null while init runs, but this lambda reads it only on a later
                            // focus change, after commonInit has set it.
                            dismissKeyboard()
                        }
                        // Clearing focus at once means the field never stays focused, so no cursor
                        // or keyboard remains.
                        textfield.clearFocus()
                    }
                }
            }

            FieldType.readOnly -> {
                // Same effect as disableEditing, applied at construction.
                textfield.isEnabled = false
            }
        }
    }

}
