package com.landeria.app.views

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.labo.kaji.relativepopupwindow.RelativePopupWindow
import com.landeria.app.R
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.regular
import com.landeria.app.utils.semiBold

import org.jetbrains.anko.AnkoException
import org.jetbrains.anko.UI
import org.jetbrains.anko.below
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * A popup window whose size and content are fixed at construction by popupType, with alignment
 * choosing which of two background drawables the content view uses.
 */
class OSPopUpWindow(val context: Context, val popupType: PopUpWindowsType, val alignment: PopUpWindowsAlignment = PopUpWindowsAlignment.LEFT) : RelativePopupWindow(context) {

    /**
     * TEXT and RATING each have their own layout builder, while OWNED and EXPIRING share one and
     * differ only by a leading icon.
     */
    enum class PopUpWindowsType {
        TEXT, RATING, OWNED, EXPIRING
    }

    enum class PopUpWindowsAlignment {
        LEFT, RIGHT
    }

    init {

        // dip converts dp to pixels with the display density and truncates, so 158.4 dp at density
        // 2.0 gives 316 px; wrapContent lets the OWNED and EXPIRING bubbles size to their text.
        val width = when (popupType) {
            PopUpWindowsType.TEXT -> context.dip(158.4f)
            PopUpWindowsType.RATING -> context.dip(122.7f)
            PopUpWindowsType.OWNED, PopUpWindowsType.EXPIRING -> wrapContent
        }

        // TEXT is the only type with a content-driven height, so its height follows its text,
        // while the other types have fixed heights.
        val height = when (popupType) {
            PopUpWindowsType.TEXT -> wrapContent
            PopUpWindowsType.RATING -> context.dip(102f)
            PopUpWindowsType.OWNED, PopUpWindowsType.EXPIRING -> context.dip(47f)
        }

        setWidth(width)
        setHeight(height)
        // Being focusable lets the window take key input such as Back, and with outside touches
        // enabled a tap elsewhere dismisses it.
        isFocusable = true

        setOutsideTouchable(true)
        val view = when (popupType) {
            PopUpWindowsType.TEXT -> setupTextUi()
            PopUpWindowsType.RATING -> setupRatingUi()
            PopUpWindowsType.OWNED -> setupOwnedUi()
            // EXPIRING reuses the OWNED builder, which checks popupType itself to add the warning
            // icon.
            PopUpWindowsType.EXPIRING -> setupOwnedUi()
        }

        contentView = view
        // The window has no background of its own, so the visible bubble is only the drawable set
        // on the content view by each builder.
        setBackgroundDrawable(null)
        isOutsideTouchable = true
        // With clipping off, the window may be placed partly beyond the screen edges instead of
        // being shifted back inside.
        isClippingEnabled = false
        // A 6 dp elevation gives the bubble a shadow even though the window background is null.
        elevation = context.dip(6).toFloat()
    }


    /**
     * Builds a centred text label and stores it in the textView property so callers can set the
     * text after construction.
     */
    private fun setupTextUi(): View {

        return context.UI {
            relativeLayout {
                id = View.generateViewId()
                background = d(
                        when (alignment) {
                            PopUpWindowsAlignment.LEFT -> R.drawable.graphic_pop_up_background_left
                            PopUpWindowsAlignment.RIGHT -> R.drawable.graphic_pop_up_background_right
                        }
                )


                // This assigns the class property textView, not a local, which is why TEXT popups
                // can have their text set later.
                textView = textView {
                    typeface = regular

                    textSize = 16f
                    textColor = c(R.color.black_26)

                    gravity = Gravity.CENTER
                    layoutParams = RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.CENTER_IN_PARENT)

                        // A 1.5 dp margin on every side keeps the label off the edges of the
                        // bubble drawable.
                        margin = context.dip(1.5f)
                    }
                }
            }
        }.view
    }

    /**
     * Lays out thumb-up and thumb-down icons on one row, a scale graphic beneath them and a
     * methodology label with an arrow centred below that.
     */
    private fun setupRatingUi(): View {
        return context.UI {
            relativeLayout {
                background = d(
                        when (alignment) {
                            PopUpWindowsAlignment.LEFT -> R.drawable.graphic_pop_up_background_left
                            PopUpWindowsAlignment.RIGHT -> R.drawable.graphic_pop_up_background_right
                        }
                )
                // Padding is 15.8 dp on top but 6 dp at the bottom, inside the fixed 102 dp height
                // set above.
                setPadding(context.dip(9), context.dip(15.8f), context.dip(9), context.dip(6))

                // The generated id is what lets the thumb-down icon and the scale graphic position
                // themselves relative to this view; removing it makes the id check below throw.
                val imageViewLike = imageView {
                    id = View.generateViewId()
                    imageResource = R.drawable.icon_thumb_up
                    layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        leftMargin = context.dip(5)
                    }
                }

                imageView {
                    imageResource = R.drawable.icon_thumb_down
                }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    // Aligning to the thumb-up icon requires it to have an id
                    val likeId = imageViewLike.id
                    if (likeId == View.NO_ID) throw AnkoException("Id is not set for $imageViewLike")
                    addRule(RelativeLayout.ALIGN_BOTTOM, likeId)
                    rightMargin = context.dip(5)
                }

                // This id is needed by the bottom row, which is placed below the scale graphic.
                val imageViewScale = imageView {
                    id = View.generateViewId()
                    imageResource = R.drawable.graphic_pop_up_scale
                }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                    below(imageViewLike)
                    topMargin = context.dip(9)
                }

                // The label and arrow share a horizontal row so they stay centred together under
                // the scale.
                linearLayout {


                    textView {
                        typeface = regular
                        textSize = 12f
                        textColor = c(R.color.black_26)
                        text = context.getString(R.string.methodology)
                    }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                        marginEnd = context.dip(8)
                    }

                    imageView {
                        imageResource = R.drawable.btn_black_medium_right

                    }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                        gravity = Gravity.CENTER_VERTICAL
                    }


                }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    topMargin = context.dip(3)
                    below(imageViewScale)
                }
            }
        }.view
    }

    /**
     * Builds the single-line bubble for OWNED and EXPIRING, putting an optional icon before a text
     * label that is stored in textView.
     */
    private fun setupOwnedUi(): View {
        return context.UI {
            linearLayout {
                id = View.generateViewId()
                background = d(
                        when (alignment) {
                            PopUpWindowsAlignment.LEFT -> R.drawable.graphic_pop_up_background_left
                            PopUpWindowsAlignment.RIGHT -> R.drawable.graphic_pop_up_background_right
                        }
                )
                // Bottom padding is zero, so of the fixed 47 dp height, 14 dp padding and the 4 dp
                // text margin leave 29 dp for the text.
                setPadding(context.dip(15), context.dip(14), context.dip(15), 0)

                // Only EXPIRING gets the icon; its 4 dp top margin matches the text's top margin
                // so both start at the same height.
                if (popupType == PopUpWindowsType.EXPIRING) {
                    imageView {
                        imageResource = R.drawable.icon_red_epired
                    }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                        rightMargin = context.dip(5)
                        topMargin = context.dip(4)
                    }

                }

                val textView = textView {
                    typeface = semiBold
                    textSize = 13.4f
                    textColor = c(R.color.black_26)
                    // With MATCH_PARENT width the text centres in whatever space remains after the
                    // icon, or across the full bubble for OWNED.
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                }.lparams(width = ViewGroup.LayoutParams.MATCH_PARENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                    topMargin = context.dip(4)
                }
                this@OSPopUpWindow.textView = textView
            }
        }.view
    }

    /**
     * Only the TEXT, OWNED and EXPIRING builders assign this, so reading it on a RATING popup
     * throws UninitializedPropertyAccessException.
     */
    lateinit var textView: TextView
}
