/*
 * Builds a search bar in code with the Anko DSL: a rounded field holding a search icon and a clear
 * button, with a speech button to its right. Each constructor runs init, which lays out the views
 * and then ties the clear button to the field's text. The hintText and includeSpeechButton setters
 * write to lateinit views that setupUI assigns, so they rely on init having run, which
 * construction ensures.
 */
package com.landeria.app.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import com.landeria.app.R
import com.landeria.app.utils.c
import com.landeria.app.utils.regular
import com.landeria.app.utils.s
import com.landeria.app.utils.show
import group.infotech.drawable.dsl.solidColor
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.wrapContent

class OSSearchBar : RelativeLayout {
    lateinit var searchView: RelativeLayout
    lateinit var searchField: EditText
    lateinit var clearButton: ImageView
    lateinit var speechButton: ImageView

    var keyword = BehaviorSubject.create<String>()
    /**
     * Starts null although setupUI gives the field its own default hint, so reading this returns
     * only what was assigned here.
     */
    var hintText: String? = null
        set(value) {
            searchField.hint = value
            field = value
        }

    /**
     * Starts true to match the speech button built in setupUI; assigning forwards the flag to
     * speechButton.show.
     */
    var includeSpeechButton: Boolean = true
        set(value) {
            speechButton.show = value
            field = value
        }

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    // The clear button is only visible while the search field has text
    private fun init() = AnkoContext.createDelegate(this).apply {
        // Must run before the lines below, which read the lateinit searchField and clearButton
        // that setupUI assigns.
        setupUI()
        RxTextView.afterTextChangeEvents(searchField)
                .map { searchField.text.isNotEmpty() }
                .distinctUntilChanged()
                .subscribe { clearButton.show = it }
                .addTo(CompositeDisposable())
        // Setting null text empties the field, which fires a text event and so hides the button
        // through the chain above.
        clearButton.onClick { searchField.setText(null) }
    }

    fun setupUI() {
        relativeLayout {
            lparams(matchParent, wrapContent)
            searchView = relativeLayout {
                backgroundColor = c(R.color.background)
                id = generateViewId()
                relativeLayout {
                    // With the 36dp height set below, a 19dp radius exceeds half the height of
                    // 18dp, so both ends are fully round.
                    background = GradientDrawable().apply {
                        gradientType = GradientDrawable.LINEAR_GRADIENT
                        shape = GradientDrawable.RECTANGLE
                        solidColor = c(R.color.white_f0)
                        cornerRadius = dip(19).toFloat()
                    }
                    imageView {
                        imageResource = R.drawable.icon_search
                    }.lparams {
                        width = dip(17)
                        leftMargin = dip(21)
                        centerVertically()
                    }

                    searchField = editText {
                        hintTextColor = c(R.color.warm_grey)
                        hint = s(R.string.search) + "..."
                        textSize = 13f
                        typeface = regular
                        letterSpacing = 0.03f
                        background = null
                        singleLine = true
                        // Paired with singleLine, this shows a search action on the soft keyboard
                        // instead of a newline key.
                        imeOptions = EditorInfo.IME_ACTION_SEARCH
                    }.lparams {
                        // Clears the search icon: it starts at 21dp and is 17dp wide, ending at
                        // 38dp, which leaves an 11dp gap.
                        leftMargin = dip(49)
                        rightMargin = dip(21)
                        width = matchParent
                        alignParentLeft()
                    }

                    clearButton = imageView {
                        setPadding(dip(10), 0, dip(12), 0)
                        imageResource = R.drawable.icon_black_delete
                    }.lparams {
                        height = matchParent
                        alignParentRight()
                        centerVertically()
                    }
                }.lparams {
                    width = matchParent
                    leftMargin = dip(19)
                    // Reserves room for the speech button, which takes 25dp plus a 13dp right
                    // margin, 38dp in all, leaving a 12dp gap.
                    rightMargin = dip(50)
                    height = dip(36)
                    centerVertically()
                }
            }

            // A sibling of searchView in the outer layout, so it sits outside the rounded field at
            // the right edge.
            speechButton = imageView {
                scaleType = ImageView.ScaleType.CENTER
                imageResource = R.drawable.icon_speech_to_text
            }.lparams {
                width = dip(25)
                height = dip(25)
                alignParentRight()
                rightMargin = dip(13)
                centerVertically()
            }
        }
    }
}
