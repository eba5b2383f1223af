/*
 * A rounded button view whose inner layout is chosen by a ButtonType fixed at construction. Every
 * constructor calls setup, which builds the child views with Anko and then assigns a generated id.
 * The icon and text properties forward to the built iconView and titleView, so those children must
 * exist before either property is used. Selection swaps the filled and outlined looks, and enable
 * dims the whole view.
 */
package com.landeria.app.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.landeria.app.R
import com.landeria.app.utils.c
import com.landeria.app.utils.regular
import com.landeria.app.utils.show

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class OSButton : RelativeLayout {


    // region Constructors

    constructor(context: Context?) : super(context) {
        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs){
        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        setup()
    }

    /**
     * Kotlin runs the type = normal initializer before this body, so type must be set here, before
     * setup, for init to pick the matching layout; the other three constructors always build the
     * normal layout.
     */
    constructor(context: Context?, type: ButtonType) : super(context){
        this.type = type
        setup()
    }

    // endregion

    // region UI Elements

    lateinit var iconView: ImageView
    /**
     * Both views are assigned only inside init, in every ButtonType branch, so reading icon or
     * text, or calling setSelected, before setup throws.
     */
    lateinit var titleView: TextView

    /**
     * The getter reads the ImageView, not the backing field, so for select it returns the dropdown
     * arrow set in init; null hides the icon, any drawable shows it.
     */
    var icon: Drawable? = null
        get() { return iconView.drawable }
        set(value) {
            iconView.setImageDrawable(value)
            field = value
            iconView.show = value != null
        }

    // endregion

    var iconSelected: Drawable? = null

    /**
     * Reads back from titleView, so text set on the view directly is returned too.
     */
    var text: String? = null
        get() { return titleView.text.toString() }
        set(value) {
            titleView.text = value
            field = value
        }

    /**
     * Only init reads this, during construction, so changing it later does not rebuild the layout.
     */
    var type = ButtonType.normal

    /**
     * A disabled button stays visible but faded: enable = false gives alpha 0.3f, true restores
     * 1f.
     */
    var enable: Boolean = true
        set(value) {
            field = value

            isEnabled = value

            alpha = if(value) 1f else 0.3f
        }

    /**
     * The background is replaced on every call, so a custom background is lost; the unselected
     * branch restores the same outlined shape and soft_blue text that init applies.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)

        if (selected) {
            background = ResourcesCompat.getDrawable(resources, R.drawable._shape_filled_button, null)
            titleView.textColor = Color.WHITE
            // SRC_IN keeps the icon's shape and transparency but paints it white.
            iconView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }
        else {
            background = ResourcesCompat.getDrawable(resources, R.drawable._shape_outlined_button, null)
            titleView.textColor = c(R.color.soft_blue)
            iconView.colorFilter = null
        }
    }

    /**
     * The unique id lets sibling views in a RelativeLayout position themselves against this
     * button.
     */
    private fun setup() {
        init()

        id = View.generateViewId()
    }

    /**
     * normal, tag and buttonWithIcon share one layout; buttonWithIconBig only enlarges the icon
     * and its gap; select puts a dropdown arrow at the right.
     */
    enum class ButtonType() {
        normal,
        buttonWithIcon,
        select,
        buttonWithIconBig,
        tag
    }

    // Builds the button content for the current type directly into this layout.
    private fun init(): AnkoContext<OSButton> = AnkoContext.createDelegate(this).apply {
        // background and layoutParams resolve to the button itself, not the AnkoContext; lparams
        // applied by the caller replace these wrap-content params.
        background = ResourcesCompat.getDrawable(ctx.resources, R.drawable._shape_outlined_button, null)
        layoutParams = RelativeLayout.LayoutParams(
                wrapContent,
                wrapContent)

        when (type) {
            ButtonType.normal, ButtonType.tag, ButtonType.buttonWithIcon -> {

                relativeLayout {
                    lparams {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }

                    linearLayout {
                        gravity = Gravity.CENTER
                        // Hidden until a non-null icon is set; it is 13dp square with a 5dp gap
                        // before the title.
                        iconView = imageView {
                            visibility = View.GONE
                        }.lparams(width = dip(13), height = dip(13)) {
                            rightMargin = dip(5)
                        }

                        titleView = textView {
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            textSize = 14f
                            typeface = regular
                            textColor = c(R.color.soft_blue)
                        }.lparams(width = wrapContent, height = wrapContent) {
                            gravity = Gravity.CENTER
                        }
                    }.lparams {
                        // The 42dp height fixes the button's height, and the side margins act as
                        // horizontal padding.
                        height = dip(42)
                        leftMargin = dip(9)
                        rightMargin = dip(10)
                    }
                }
            }
            ButtonType.buttonWithIconBig -> {

                relativeLayout {
                    lparams {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }

                    linearLayout {
                        gravity = Gravity.CENTER
                        // A 19dp icon with a 10dp gap; the rest matches the normal layout.
                        iconView = imageView {
                            visibility = View.GONE
                        }.lparams(width = dip(19), height = dip(19)) {
                            rightMargin = dip(10)
                        }

                        titleView = textView {
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            textSize = 14f
                            typeface = regular
                            textColor = c(R.color.soft_blue)
                        }.lparams(width = wrapContent, height = wrapContent) {
                            gravity = Gravity.CENTER
                        }
                    }.lparams {
                        height = dip(42)
                        leftMargin = dip(9)
                        rightMargin = dip(10)
                    }
                }
            }
            ButtonType.select -> {

                relativeLayout {
                    lparams {
                        // Unlike the other types this row is not centered; only its height is
                        // fixed at 42dp.
                        height = dip(42)
                    }

                    // Visible from the start, unlike the other types' hidden icon, and pinned to
                    // the right edge.
                    iconView = imageView {
                        setImageResource(R.drawable.icon_purple_dropdown_btn_active)
                    }.lparams(width = dip(13), height = dip(13)) {
                        rightMargin = dip(13)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }

                    titleView = textView {
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        textSize = 14f
                        typeface = regular
                        textColor = c(R.color.soft_blue)
                        setText(R.string.unselected)
                    }.lparams {
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        leftMargin = dip(19)
                    }
                }

            }
        }
    }

}
