/*
 * A white settings-list row that builds its own content in code with Anko when it is constructed.
 * The ItemType is read once during construction and picks one of four layouts: a title with a
 * right chevron, a title with a switch, a title alone, or a title with a checkmark that starts
 * hidden. setup builds the row, fills the lateinit view references and then gives the view a
 * generated id. Callers then set title and lastItem, and setSelected shows or hides the checkmark
 * on selection rows.
 */
package com.landeria.app.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.landeria.app.R
import com.landeria.app.utils.c
import com.landeria.app.utils.regular
import com.landeria.app.utils.show

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.switch
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view

class OSSettingItem : RelativeLayout {

    /**
     * Each value picks one branch of the when in init, so the type must be known before setup
     * runs.
     */
    enum class ItemType {
        normal,
        switch_,
        none,
        selection
    }

    /**
     * Only the (context, type) constructor sets this before the layout is built. Changing it later
     * affects setSelected but never rebuilds the row.
     */
    var type: ItemType = ItemType.normal
    lateinit var titleView: TextView
    /**
     * Assigned only by the switch_ branch, so reading it on any other row type throws
     * UninitializedPropertyAccessException.
     */
    lateinit var switch: Switch
    /**
     * Assigned only for normal and selection rows. setSelected reads it only for selection rows,
     * so none and switch_ rows never touch it.
     */
    private lateinit var accessoryImageView: ImageView
    private lateinit var bottomLineView: View
    /**
     * The getter reads titleView rather than the backing field, so text set directly on titleView
     * is returned too.
     */
    var title: String? = null
        get() = titleView.text.toString()
        set(value) {
            titleView.text = value
            field = value
        }

    /**
     * Setting true hides the bottom divider under the last row. The setter does not run for the
     * default false, so the divider keeps its built visibility until this is assigned.
     */
    var lastItem: Boolean = false
        set(value) {
            field = value
            bottomLineView.show = !value
        }

    /**
     * This and the next two constructors, used for XML inflation and plain code creation, leave
     * type as normal.
     */
    constructor(context : Context?) : super(context) {
        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setup()
    }

    /**
     * type is assigned before setup, so init builds the matching layout. Calling setup first would
     * always produce a normal row.
     */
    constructor(context: Context?, type: ItemType): super(context) {
        this.type = type
        setup()
    }

    /**
     * super runs first so the view's selected state is stored. Other row types ignore the flag
     * here, so a normal row's chevron stays visible.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        if (type == ItemType.selection)
            accessoryImageView.show = selected
    }

    /**
     * The content is built before the id is set. View.generateViewId returns an id that does not
     * clash with other generated ids.
     */
    private fun setup() {
        init()
        id = View.generateViewId()
    }

    // Builds the row content for the current item type.
    private fun init() = AnkoContext.createDelegate(this).apply {
        // The outer row is painted white, and each branch then adds one inner 44dp-high,
        // full-width layout.
        this@OSSettingItem.backgroundColor = Color.WHITE

        when(this@OSSettingItem.type) {
            ItemType.normal -> {
                relativeLayout {
                    // lparams called inside the block sets the inner layout's own size within this
                    // row.
                    lparams(matchParent, dip(44))

                    textView {
                        typeface = regular
                        textColor = c(R.color.black_26)
                        textSize = 14f
                        letterSpacing = 0.025f
                    }.lparams() {
                        leftMargin = dip(20)
                        centerVertically()
                    }.apply {
                        this@OSSettingItem.titleView = this
                    }

                    imageView {
                        scaleType = ImageView.ScaleType.CENTER
                        // The right chevron for a normal row. It is a fixed 24dp square, 24dp from
                        // the right edge.
                        imageResource = R.drawable.btn_black_medium_right
                    }.lparams(dip(24), dip(24)) {
                        rightMargin = dip(24)
                        centerVertically()
                        alignParentRight()
                    }.apply {
                        this@OSSettingItem.accessoryImageView = this
                    }

                    // A 1dp divider pinned to the bottom and inset 19dp on each side. Every branch
                    // stores it as bottomLineView for lastItem.
                    view {
                        backgroundColor = c(R.color.pale_grey)
                    }.lparams(matchParent, dip(1)) {
                        horizontalMargin = dip(19)
                        bottomMargin = 0
                        centerHorizontally()
                        alignParentBottom()

                    }.apply {
                        this@OSSettingItem.bottomLineView = this
                    }

                }
            }
            // A switch row that stores its Switch in the public switch property so callers can
            // read or listen to it.
            ItemType.switch_ -> {
                relativeLayout {
                    lparams(matchParent, dip(44))

                    textView {
                        typeface = regular
                        textColor = c(R.color.black_26)
                        textSize = 14f
                        letterSpacing = 0.025f
                    }.lparams() {
                        leftMargin = dip(19)
                        centerVertically()
                    }.apply {
                        this@OSSettingItem.titleView = this
                    }

                    switch {
                        // The switch starts checked, so callers must set isChecked if the stored
                        // value is false.
                        isChecked = true
                    }.lparams() {
                        rightMargin = dip(20)
                        centerVertically()
                        alignParentRight()
                    }.apply {
                        this@OSSettingItem.switch = this
                    }

                    view {
                        backgroundColor = c(R.color.pale_grey)
                    }.lparams(matchParent, dip(1)) {
                        horizontalMargin = dip(19)
                        bottomMargin = 0
                        centerHorizontally()
                        alignParentBottom()

                    }.apply {
                        this@OSSettingItem.bottomLineView = this
                    }

                }
            }
            // A row with a title only, which leaves both switch and accessoryImageView
            // uninitialized.
            ItemType.none -> {
                relativeLayout {
                    lparams(matchParent, dip(44))

                    textView {
                        typeface = regular
                        textColor = c(R.color.black_26)
                        textSize = 14f
                        letterSpacing = 0.025f
                    }.lparams() {
                        leftMargin = dip(19)
                        centerVertically()
                    }.apply {
                        this@OSSettingItem.titleView = this
                    }

                    view {
                        backgroundColor = c(R.color.pale_grey)
                    }.lparams(matchParent, dip(1)) {
                        horizontalMargin = dip(19)
                        bottomMargin = 0
                        centerHorizontally()
                        alignParentBottom()

                    }.apply {
                        this@OSSettingItem.bottomLineView = this
                    }

                }
            }
            // A row whose trailing image is a checkmark driven by setSelected instead of a
            // chevron.
            ItemType.selection -> {
                relativeLayout {
                    lparams(matchParent, dip(44))

                    textView {
                        typeface = regular
                        textColor = c(R.color.black_26)
                        textSize = 14f
                        letterSpacing = 0.025f
                    }.lparams() {
                        leftMargin = dip(20)
                        centerVertically()
                    }.apply {
                        this@OSSettingItem.titleView = this
                    }

                    imageView {
                        scaleType = ImageView.ScaleType.CENTER
                        // The checkmark starts hidden, so a row shows no mark until
                        // setSelected(true) is called.
                        show = false
                        imageResource = R.drawable.btn_checkmark
                    }.lparams(dip(24), dip(24)) {
                        rightMargin = dip(24)
                        centerVertically()
                        alignParentRight()
                    }.apply {
                        this@OSSettingItem.accessoryImageView = this
                    }

                    view {
                        backgroundColor = c(R.color.pale_grey)
                    }.lparams(matchParent, dip(1)) {
                        horizontalMargin = dip(19)
                        bottomMargin = 0
                        centerHorizontally()
                        alignParentBottom()

                    }.apply {
                        this@OSSettingItem.bottomLineView = this
                    }

                }
            }
        }
    }
}
