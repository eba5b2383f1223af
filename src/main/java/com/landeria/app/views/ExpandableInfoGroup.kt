/*
 * Builds a collapsible section: a tappable title bar with an arrow icon, an ExpandableLayout
 * holding a content text view, and a thin divider line, all stacked vertically inside this layout.
 * Every constructor runs init first, which creates the views and assigns the lateinit fields. It
 * then wires the title bar's click handler, which toggles the expandable part and swaps the arrow
 * drawable. The section starts collapsed.
 */
package com.landeria.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.github.chuross.library.ExpandableLayout
import com.landeria.app.R
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.regular
import com.landeria.app.utils.semiBold

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * A view for a title bar with expandable content below it
 * Pressing the title bar toggles between expanded and collapsed
 */
class ExpandableInfoGroup : RelativeLayout {

    /**
     * These fields are assigned only inside setupUI. They must not be read before init has run, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var expanddableView: ExpandableLayout
    lateinit var titleBarView: RelativeLayout
    lateinit var arrowImageView: ImageView
    lateinit var titleTextView: TextView
    lateinit var contentTextView: TextView
    lateinit var bottomLineView: View

    var title: String? = null
        set(value) {
            // The setter pushes the value straight into titleTextView, so it needs the views to
            // exist already.
            field = value
            titleTextView.text = value
        }

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(title: String, context: Context?) : super(context) {
        // init has to come before the title assignment, because the title setter writes into
        // titleTextView.
        init()
        this.title = title
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * The Anko delegate for this layout lets setupUI's DSL calls add their views as children of
     * this view itself.
     */
    private fun init() = AnkoContext.createDelegate(this).apply {
        setupUI()
        titleBarView.onClick {
            // The arrow points down while collapsed and up while expanded, so each branch sets the
            // icon for the state it switches to.
            if (expanddableView.isExpanded) {
                expanddableView.collapse(false)
                arrowImageView.setImageDrawable(d(R.drawable.icon_arrow_down))
            } else {
                expanddableView.expand(false)
                arrowImageView.setImageDrawable(d(R.drawable.icon_arrow_up))
            }
        }
        // Starting collapsed matches the down-arrow drawable that setupUI gives the arrow.
        expanddableView.collapse(false)
    }

    fun setupUI() {
        verticalLayout {

            lparams(width = matchParent, height = wrapContent)

            titleBarView = relativeLayout {

                id = View.generateViewId()

                titleTextView = textView {
                    textSize = 15.4f
                    typeface = semiBold
                    textColor = c(R.color.black_26)
                    letterSpacing = 0.03f
                }.lparams() {
                    centerVertically()
                }

                // The title text stays on the left and the arrow is pinned to the right edge, both
                // centred vertically in the 44dp bar.
                arrowImageView = imageView(R.drawable.icon_arrow_down).lparams() {
                    alignParentRight()
                    centerVertically()
                }

            }.lparams(matchParent, dip(44)) {
                horizontalMargin = dip(19)
            }

            expanddableView = ankoView({ ExpandableLayout(it) }, theme = 0) {

                relativeLayout {

                    contentTextView = textView {
                        textSize = 13.4f
                        typeface = regular
                        textColor = c(R.color.black_26)
                        letterSpacing = 0.03f
                    }.lparams(width = wrapContent, height = wrapContent) {
                        // The content text uses the same 19dp horizontal margin as the title bar,
                        // so its text lines up under the title.
                        horizontalMargin = dip(19)
                        bottomMargin = dip(10)
                    }

                }

            }.lparams(matchParent, wrapContent)

            // The divider is outside the ExpandableLayout, so it stays visible even when the
            // content is collapsed.
            bottomLineView = view {
                backgroundColor = c(R.color.inactive_grey)
            }.lparams(width = matchParent, height = dip(1)) {
                horizontalMargin = dip(19)
            }

        }
    }
}
