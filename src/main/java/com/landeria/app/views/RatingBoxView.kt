/*
 * A rounded box view that shows one rating category's icon and label together with a 0–10 score,
 * its rating image and a colour band. In TALL style the score sits below the category; in WIDE
 * style it sits to the right. Each constructor first builds two white rounded backgrounds that
 * differ only in stroke colour, then calls init, which runs setupUI once to build the child views
 * and store references to them. Assigning type or score calls updateView, which redraws the icon,
 * label, score text, image and colour, and sends out-of-range scores to setNoData. setSelected
 * swaps the background and alpha.
 */
package com.landeria.app.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.landeria.app.R
import com.landeria.app.utils.MarginPosition
import com.landeria.app.utils.OSRatingType
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.margin
import com.landeria.app.utils.regular
import com.landeria.app.utils.s

import group.infotech.drawable.dsl.solidColor

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.below
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class RatingBoxView : RelativeLayout {
    /**
     * These views are public and are assigned inside setupUI, so they are ready once any
     * constructor has returned.
     */
    lateinit var scoreView: LinearLayout
    lateinit var typeView: LinearLayout
    lateinit var iconImageView: ImageView

    /**
     * setupUI reads this value only while building the views. Only the style constructor sets it
     * before init; the other constructors keep TALL. Changing it later leaves the layout as built,
     * but setNoData reads the current value each time it runs.
     */
    var style: BoxStyle = BoxStyle.TALL
    var type: OSRatingType = OSRatingType.Breathe
        set(value) {
            field = value
            this.updateView()
        }
    /**
     * Scores from 0 to 10 are shown. Any other value shows the no-data state. Until type or score
     * is first assigned, the box shows the no-data image with empty score text.
     */
    var score: Int = 0
        set(value) {
            field = value
            this.updateView()
        }

    // View
    private lateinit var boxView: RelativeLayout

    /**
     * Both backgrounds must be assigned before init runs, because setupUI reads
     * unselectedBackground and a lateinit read before assignment throws.
     */
    private lateinit var unselectedBackground: GradientDrawable
    private lateinit var selectedBackground: GradientDrawable

    // Score
    private lateinit var scoreTextView: TextView
    private lateinit var rateImageView: ImageView

    // Type
    private lateinit var typeTextView: TextView

    enum class BoxStyle {
        WIDE, TALL
    }

    /**
     * The four constructors each build the same pair of backgrounds, so a change to their shape,
     * stroke or radius has to be made in all four.
     */
    constructor(context: Context?) : super(context) {
        val unselectedDrawableBuilder = GradientDrawable()
        with(unselectedDrawableBuilder) {
            gradientType = GradientDrawable.LINEAR_GRADIENT
            shape = GradientDrawable.RECTANGLE
            solidColor = Color.WHITE
            setStroke(dip(1), c(R.color.pale_grey))
            cornerRadius = dip(10).toFloat()
        }
        unselectedBackground = unselectedDrawableBuilder

        val selectedDrawableBuilder = GradientDrawable()
        with(selectedDrawableBuilder) {
            gradientType = GradientDrawable.LINEAR_GRADIENT
            shape = GradientDrawable.RECTANGLE
            solidColor = Color.WHITE
            setStroke(dip(1), c(R.color.rating_blue))
            cornerRadius = dip(10).toFloat()
        }
        selectedBackground = selectedDrawableBuilder

        // init comes last so that the backgrounds exist when setupUI uses them.
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val unselectedDrawableBuilder = GradientDrawable()
        with(unselectedDrawableBuilder) {
            gradientType = GradientDrawable.LINEAR_GRADIENT
            shape = GradientDrawable.RECTANGLE
            solidColor = Color.WHITE
            setStroke(dip(1), c(R.color.pale_grey))
            cornerRadius = dip(10).toFloat()
        }
        unselectedBackground = unselectedDrawableBuilder

        val selectedDrawableBuilder = GradientDrawable()
        with(selectedDrawableBuilder) {
            gradientType = GradientDrawable.LINEAR_GRADIENT
            shape = GradientDrawable.RECTANGLE
            solidColor = Color.WHITE
            setStroke(dip(1), c(R.color.rating_blue))
            cornerRadius = dip(10).toFloat()
        }
        selectedBackground = selectedDrawableBuilder

        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val unselectedDrawableBuilder = GradientDrawable()
        with(unselectedDrawableBuilder) {
            gradientType = GradientDrawable.LINEAR_GRADIENT
            shape = GradientDrawable.RECTANGLE
            solidColor = Color.WHITE
            setStroke(dip(1), c(R.color.pale_grey))
            cornerRadius = dip(10).toFloat()
        }
        unselectedBackground = unselectedDrawableBuilder

        val selectedDrawableBuilder = GradientDrawable()
        with(selectedDrawableBuilder) {
            gradientType = GradientDrawable.LINEAR_GRADIENT
            shape = GradientDrawable.RECTANGLE
            solidColor = Color.WHITE
            setStroke(dip(1), c(R.color.rating_blue))
            cornerRadius = dip(10).toFloat()
        }
        selectedBackground = selectedDrawableBuilder

        init()
    }

    constructor(context: Context?, style: BoxStyle) : super(context) {
        val unselectedDrawableBuilder = GradientDrawable()
        with(unselectedDrawableBuilder) {
            gradientType = GradientDrawable.LINEAR_GRADIENT
            shape = GradientDrawable.RECTANGLE
            solidColor = Color.WHITE
            setStroke(dip(1), c(R.color.pale_grey))
            cornerRadius = dip(10).toFloat()
        }
        unselectedBackground = unselectedDrawableBuilder

        val selectedDrawableBuilder = GradientDrawable()
        with(selectedDrawableBuilder) {
            gradientType = GradientDrawable.LINEAR_GRADIENT
            shape = GradientDrawable.RECTANGLE
            solidColor = Color.WHITE
            setStroke(dip(1), c(R.color.rating_blue))
            cornerRadius = dip(10).toFloat()
        }
        selectedBackground = selectedDrawableBuilder

        // style is set before init so that setupUI builds the WIDE or TALL arrangement chosen by
        // the caller.
        this.style = style
        init()
    }

    /**
     * The returned delegate is not used by any caller. The real work is the setupUI call, which
     * adds the box and its children to this view.
     */
    private fun init(): AnkoContext<RatingBoxView> = AnkoContext.createDelegate(this).apply {
        setupUI()
    }

    /**
     * The category part is picked by type alone. The score part indexes the drawable list by
     * score, and the colour step runs for every score, including after setNoData.
     */
    private fun updateView() {
        when (type) {
            OSRatingType.Breathe -> {
                iconImageView.setImageDrawable(d(R.drawable.icon_bice_breathe))
                typeTextView.text = s(R.string.breathe)
            }
            OSRatingType.Ingest -> {
                iconImageView.setImageDrawable(d(R.drawable.icon_bice_ingest))
                typeTextView.text = s(R.string.ingest)
            }
            OSRatingType.Contact -> {
                iconImageView.setImageDrawable(d(R.drawable.icon_bice_contact))
                typeTextView.text = s(R.string.contact)
            }
            OSRatingType.Environment -> {
                iconImageView.setImageDrawable(d(R.drawable.icon_bice_environment))
                typeTextView.text = s(R.string.environment)
            }
        }

        // The list index equals the score, with 11 entries for 0 to 10. For example, a score of 7
        // selects icon_bice_ratings_7.
        val scoreDrawables = listOf(
            R.drawable.icon_bice_ratings_0,
            R.drawable.icon_bice_ratings_1,
            R.drawable.icon_bice_ratings_2,
            R.drawable.icon_bice_ratings_3,
            R.drawable.icon_bice_ratings_4,
            R.drawable.icon_bice_ratings_5,
            R.drawable.icon_bice_ratings_6,
            R.drawable.icon_bice_ratings_7,
            R.drawable.icon_bice_ratings_8,
            R.drawable.icon_bice_ratings_9,
            R.drawable.icon_bice_ratings_10
        )

        // This range check guards the list index. A score of -1 or 11 goes to setNoData instead of
        // throwing an out-of-bounds error.
        if (score < 0 || score > 10) {
            setNoData()
        } else {
            scoreTextView.text = score.toString()
            rateImageView.setImageDrawable(d(scoreDrawables[score]))
        }

        // Scores map to colour bands: 0–1 green, 2–4 blue, 5–7 orange and 8–10 red. For example, 4
        // gives blue. Any other value gives black_26, the same colour setNoData uses.
        scoreTextView.textColor = when (score) {
            0, 1 -> c(R.color.rating_green)
            2, 3, 4 -> c(R.color.rating_blue)
            5, 6, 7 -> c(R.color.rating_orange)
            8, 9, 10 -> c(R.color.rating_red)
            else -> c(R.color.black_26)
        }
    }

    /**
     * This uses the lateinit views, so it works only after construction. It replaces the score
     * with the no_data string at 12sp and shows the no-data image.
     */
    fun setNoData() {
        scoreTextView.text = s(R.string.no_data)
        scoreTextView.typeface = regular
        scoreTextView.textSize = 12f
        scoreTextView.textColor = c(R.color.black_26)
        scoreTextView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        rateImageView.setImageDrawable(d(R.drawable.icon_bice_ratings_no_data))
        // The margins depend on style. TALL gets a 12dp top margin; WIDE clears the top margin and
        // adds 3dp at the bottom.
        if (style == BoxStyle.TALL) {
            scoreTextView.margin(context.dip(12), MarginPosition.TOP)
        } else if (style == BoxStyle.WIDE) {
            scoreTextView.margin(context.dip(0), MarginPosition.TOP)
            scoreTextView.margin(context.dip(3), MarginPosition.BOTTOM)
        }
    }

    // Maps the single-letter rating codes to their rating types; unknown codes are ignored
    fun setTypeWithString(value: String) {
        // Each match goes through the type setter, so it also triggers updateView. Matching is
        // exact and case-sensitive: for example, "i" leaves type unchanged.
        when (value) {
            "I" -> type = OSRatingType.Breathe
            "S" -> type = OSRatingType.Ingest
            "C" -> type = OSRatingType.Contact
            "E" -> type = OSRatingType.Environment
        }
    }

    override fun setSelected(selected: Boolean) {
        // The base call runs first so the view's own selected state stays in step with the visible
        // change to the box.
        super.setSelected(selected)

        // Selected gives the blue-stroked background at full opacity; unselected gives the grey
        // stroke at 0.7 alpha. The box starts at alpha 1 until setSelected(false) is called.
        if (selected) {
            boxView.background = selectedBackground
            boxView.alpha = 1f
        } else {
            boxView.background = unselectedBackground
            boxView.alpha = 0.7f
        }
    }

    /**
     * This is called once from init. Calling it again would add a second box to this view and
     * point every view field at the new children.
     */
    fun setupUI() {
        boxView = relativeLayout {
            if (style == BoxStyle.TALL) {
                // TALL boxes are full width with a fixed 161dp height; WIDE boxes wrap their
                // content.
                layoutParams = RelativeLayout.LayoutParams(matchParent, dip(161))
            } else if (style == BoxStyle.WIDE) {
                layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            }
            background = unselectedBackground

            typeView = verticalLayout {
                // A generated id is needed because the scoreView layout rules below and rightOf
                // refer to typeView by id.
                id = View.generateViewId()
                setHorizontalGravity(Gravity.CENTER)

                imageView {
                    // The breathe icon and label shown here are placeholders until type is
                    // assigned and updateView replaces them.
                    setImageResource(R.drawable.icon_bice_breathe)
                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(10)
                    // The height is fixed at 36dp, which overrides the wrapContent given in
                    // lparams.
                    height = dip(36)
                }.let {
                    iconImageView = it
                }

                textView {
                    typeface = regular
                    textColor = c(R.color.black_26)
                    textSize = 14f
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    setText(R.string.breathe)
                }.lparams(wrapContent, wrapContent) {
                    if (style == BoxStyle.TALL) {
                        topMargin = dip(10)
                    } else if (style == BoxStyle.WIDE) {
                        topMargin = dip(5)
                    }
                }.let {
                    typeTextView = it
                }
            }.lparams(wrapContent, wrapContent) {
                // TALL stretches the category column across the box. WIDE fixes it at 70dp, so
                // together with the 78dp score column the row is 148dp wide.
                if (style == BoxStyle.TALL) {
                    width = matchParent
                } else if (style == BoxStyle.WIDE) {
                    width = dip(70)
                }
            }

            scoreView = verticalLayout {
                id = View.generateViewId()
                setHorizontalGravity(Gravity.CENTER)

                // The no-data image stays until a score is assigned.
                imageView {
                    setImageResource(R.drawable.icon_bice_ratings_no_data)
                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(10)
                }.let {
                    rateImageView = it
                }

                // The text starts empty at 28sp. setNoData changes it to 12sp, and updateView does
                // not change the size back.
                textView {
                    textSize = 28f
                    typeface = regular
                }.lparams(wrapContent, wrapContent) {
                    if (style == BoxStyle.TALL) {
                        topMargin = dip(5)
                    }
                }.let {
                    scoreTextView = it
                }
            }.lparams(wrapContent, wrapContent) {
                // TALL stacks the score under the category at full width. WIDE places it to the
                // right of the category in a 78dp column.
                if (style == BoxStyle.TALL) {
                    below(typeView)
                    width = matchParent
                } else if (style == BoxStyle.WIDE) {
                    rightOf(typeView)
                    width = dip(78)
                }
            }
        }
    }
}
