/*
 * A bar the user taps to switch the rating sort between lowest-first and highest-first. Each
 * constructor calls init, which builds the children into this view through an Anko delegate and
 * then sets sortBy to RatingAsc. A tap on the inner layout calls toggleSort, which writes the next
 * Sorting into sortBy and then refreshes the right-hand label. Other code can observe sortBy to
 * react to the choice. setupUI must run before updateSortView, because setupUI assigns the
 * lateinit text view.
 */
package com.landeria.app.views

import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.landeria.app.R
import com.landeria.app.model.OSProduct.Sorting
import com.landeria.app.utils.c
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.s
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class OSSortBar : RelativeLayout {
    constructor(context: Context?) : super(context) {
        init()
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }
    /**
     * Assigned in setupUI; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var sortTextView:TextView
    lateinit var sortArrowImageView:ImageView

    var sortBy = MutableLiveData<Sorting>()

    /**
     * setupUI already shows the lowest string, which matches the starting RatingAsc, so no
     * updateSortView call is needed here.
     */
    private fun init() = AnkoContext.createDelegate(this).apply {
        setupUI()
        sortBy.value = Sorting.RatingAsc
    }

    fun updateSortView() {
        // A null value or any Sorting other than the two rating orders leaves the label text as it
        // was.
        when (sortBy.value) {
            Sorting.RatingAsc -> {
                sortTextView.text = s(R.string.lowest)
            }
            Sorting.RatingDesc -> {
                sortTextView.text = s(R.string.highest)
            }
            else -> {}
        }
    }

    // Switches between ascending and descending rating order
    fun toggleSort() {
        sortBy.value = when (sortBy.value) {
            Sorting.RatingAsc -> {
                Sorting.RatingDesc
            }
            Sorting.RatingDesc -> {
                Sorting.RatingAsc
            }
            else -> {
                // A null value, or any other Sorting written into the public sortBy, moves to
                // RatingDesc.
                Sorting.RatingDesc
            }
        }
        updateSortView()
    }

    fun setupUI() {
        relativeLayout {
            setBackgroundColor(c(R.color.grey_ea))
            id = View.generateViewId()
            onClick { toggleSort() }
            textView {
                typeface = semiBold
                textSize = 13.4f
                letterSpacing = 0.05f
                textColor = c(R.color.black_26)
                setText(R.string.sortBy1SourceRating)
            }.lparams (wrapContent, wrapContent) {
                centerVertically()
                leftMargin = dip(10)
            }

            sortTextView = textView {
                typeface = semiBold
                textSize = 13.4f
                letterSpacing = 0.05f
                textColor = c(R.color.black_26)
                setText(R.string.lowest)

            }.lparams (wrapContent, wrapContent) {
                alignParentRight()
                centerVertically()
                // The label sits 30dp from the right edge and the arrow sits 15dp from it, so the
                // arrow appears to the right of the label.
                rightMargin = dip(30)
            }

            sortArrowImageView = imageView(R.drawable.icon_sorting_desc) {
            }.lparams(wrapContent, wrapContent) {
                alignParentRight()
                centerVertically()
                rightMargin = dip(15)
            }

            // The inner layout spans the parent's width minus 19dp on each side and is 42dp tall.
            lparams(matchParent, dip(42)) {
                horizontalMargin = dip(19)
            }
        }

    }
}
