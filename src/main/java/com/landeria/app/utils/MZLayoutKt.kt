/*
 * Supplies Anko DSL builders and View extensions for building screens in code. It covers font
 * getters for bundled typefaces, write-only visibility and fade setters, text and button styles,
 * and wrappers that let third-party widgets be nested inside Anko blocks. It also has composite
 * builders such as a centered label between lines and a two-line action button, plus layout-param
 * helpers and screen metrics read from system resources. The composite builders call the font
 * getters, so every use loads fonts through ResourcesCompat. The fade helpers and
 * getStatusBarHeight read resources through MainApplication.applicationContext(), so the
 * application must be initialised before they run.
 */
package com.landeria.app.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.TabLayout
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Size
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.github.chuross.library.ExpandableLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.landeria.app.R
import com.landeria.app.base.MainApplication
import com.rd.PageIndicatorView
import com.willy.ratingbar.ScaleRatingBar

import de.hdodenhof.circleimageview.CircleImageView

import hk.com.orix.app.Utils.WrapContentHeightViewPager

import org.apmem.tools.layouts.FlowLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

import se.emilsjolander.stickylistheaders.StickyListHeadersListView

/**
 * Reference dimensions with width 360 and height 640, in Size(width, height) order.
 */
val designSize = Size(360, 640)

/**
 * Each font getter calls ResourcesCompat.getFont again on every access, with no caching here. The
 * !! turns a null result into a NullPointerException.
 */
val View.semiBold: Typeface
    get()
    {
        return ResourcesCompat.getFont(context, R.font.nova_semibold)!!
    }
val View.regular: Typeface
    get()
    {
        return ResourcesCompat.getFont(context, R.font.nova_regular)!!
    }
val View.bold: Typeface
    get()
    {
        return ResourcesCompat.getFont(context, R.font.nova_bold)!!
    }
val View.semiBoldItalic: Typeface
    get()
    {
        return ResourcesCompat.getFont(context, R.font.nova_semibold_italic)!!
    }
val View.regularItalic: Typeface
    get()
    {
        return ResourcesCompat.getFont(context, R.font.nova_regular_italic)!!
    }

val View.bryantMedium: Typeface
    get()
    {
        return ResourcesCompat.getFont(context, R.font.bryant_medium)!!
    }

/**
 * Assigns a fresh id from the static View.generateViewId. A RelativeLayout rule such as leftOf
 * needs a real id on the view it points at.
 */
fun View.generateViewId() {
    id = View.generateViewId()
}


/**
 * Write-only: reading throws IllegalAccessException. False uses GONE rather than INVISIBLE, so the
 * view also gives up its space in the layout.
 */
var View.show: Boolean get() = throw IllegalAccessException("show attribute just for set")
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }


fun View.fadeOut() {
    val animation = AnimationUtils.loadAnimation(MainApplication.applicationContext(), R.anim.abc_fade_out)
    // fillAfter keeps the last, fully transparent frame after the animation ends. The view still
    // keeps its visibility and layout space, because a view animation does not change the real
    // properties.
    animation.fillAfter = true
    startAnimation(animation)
}

fun View.fadeIn() {
    val animation = AnimationUtils.loadAnimation(MainApplication.applicationContext(), R.anim.abc_fade_in)
    animation.fillAfter = true
    startAnimation(animation)
}

/**
 * Write-only like show. It only plays a fade animation and never changes visibility.
 */
var View.showWithFade: Boolean get() = throw IllegalAccessException("show attribute just for set")
    set(value) {
        if (value)
            fadeIn()
        else
            fadeOut()

    }


fun View.noPadding() {
    setPadding(0, 0, 0, 0)
}

fun TextView.labelStyle() {
    // The Float textSize setter goes through setTextSize, so the value is in sp. Letter spacing is
    // measured in ems.
    textSize = 13.4f
    textColor = c(R.color.black_26)
    letterSpacing = 0.05f
    typeface = semiBold
}

fun TextView.descStyle() {
    textSize = 13f
    textColor = c(R.color.black_26)
    letterSpacing = 0.05f
    typeface = regular
}

fun View.shapeOutlined() {
    // Loads the drawable with a null theme, so theme attributes inside it are not resolved.
    background = ResourcesCompat.getDrawable(resources, R.drawable._shape_outlined_button, null)
}

fun View.shapeFilled() {
    background = ResourcesCompat.getDrawable(resources, R.drawable._shape_filled_button, null)

}

/**
 * ankoView creates the widget from the parent's context and applies the theme when it is non-zero.
 * It then runs init on the new widget and adds the widget to this ViewManager.
 */
inline fun ViewManager.appCompatEditText(theme: Int = 0, init: AppCompatEditText.() -> Unit) = ankoView({ AppCompatEditText(it) }, theme = theme, init = init)


inline fun ViewManager.textInputLayout(theme: Int = 0, init: TextInputLayout.() -> Unit) = ankoView({ TextInputLayout(it) }, theme = theme, init = init)

inline fun ViewManager.textInputEditText(theme: Int = 0, init: TextInputEditText.() -> Unit) = ankoView({ TextInputEditText(it) }, theme = theme, init = init)

inline fun ViewManager.tabLayout(init: TabLayout.() -> Unit) = ankoView({ TabLayout(it) }, theme = 0, init = init)

inline fun ViewManager.bottomNavigationView(theme: Int = 0, init: BottomNavigationView.() -> Unit) = ankoView({ BottomNavigationView(it) }, theme, init)


inline fun ViewManager.recyclerView(theme: Int = 0, init: RecyclerView.() -> Unit) = ankoView({ RecyclerView(it) }, theme, init)

inline fun ViewManager.superRecyclerView(theme: Int = 0, init: SuperRecyclerView.() -> Unit) = ankoView({ SuperRecyclerView(it) }, theme, init)

inline fun ViewManager.cardView(theme: Int = 0, init: CardView.() -> Unit) = ankoView({ CardView(it) }, theme, init)

inline fun ViewManager.stickyListView(init: StickyListHeadersListView.() -> Unit) = ankoView({ StickyListHeadersListView(it) }, 0, init)

inline fun ViewManager.circleImageView(init: CircleImageView.() -> Unit) = ankoView({ CircleImageView(it) }, 0, init)

inline fun ViewManager.ahBottomNav(init: AHBottomNavigation.() -> Unit) = ankoView({ AHBottomNavigation(it) }, 0, init)

inline fun ViewManager.expandableLayout(init: ExpandableLayout.() -> Unit) = ankoView({ ExpandableLayout(it) }, 0, init)

inline fun ViewManager.circleIndicator(init: PageIndicatorView.() -> Unit) = ankoView({ PageIndicatorView(it) }, 0, init)

inline fun ViewManager.dynamicViewPager(init: WrapContentHeightViewPager.() -> Unit) = ankoView({ WrapContentHeightViewPager(it) }, 0, init)

inline fun ViewManager.scaleRatingBar(init: ScaleRatingBar.() -> Unit) = ankoView({ ScaleRatingBar(it) }, 0, init)

inline fun ViewManager.flowLayout(init: FlowLayout.() -> Unit) = ankoView({ FlowLayout(it) }, 0, init)

inline fun ViewManager.roundedImageView(init: RoundedImageView.() -> Unit) = ankoView({ RoundedImageView(it) }, 0, init)

/**
 * Builds a RelativeLayout with the label centered and a 1dp line filling each side. Each line is
 * stretched between a parent edge and the label, with a 22dp gap at both ends.
 */
inline fun ViewManager.labelWithLine(text: String): RelativeLayout {
    return relativeLayout {
        val label = textView(text) {
            // The id must be set before the lines are built, because leftOf and rightOf copy
            // label.id into their rules.
            id = View.generateViewId()
            textColor = c(R.color.black_26)
            typeface = semiBold
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            isAllCaps = true
        }
        label.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
            leftMargin = dip(22)
            rightMargin = dip(22)
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }

        // Lines on both sides of the label, anchored to its id
        view {
            backgroundColor = c(R.color.black_26)
        }.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
            height = dip(1)
            leftOf(label)
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            addRule(RelativeLayout.CENTER_VERTICAL)
            leftMargin = dip(22)
        }

        view {
            backgroundColor = c(R.color.black_26)
        }.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
            height = dip(1)
            rightOf(label)
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            addRule(RelativeLayout.CENTER_VERTICAL)
            rightMargin = dip(22)
        }
    }

}

/**
 * A fixed 269 by 52 dp button. text is a string resource id, so it calls setText(Int) and not the
 * CharSequence overload.
 */
inline fun ViewManager.actionButton(text: Int): Button {
    return button {
        background = resources.getDrawable(R.drawable.btn_bg_active_primary)
        layoutParams = ViewGroup.LayoutParams(dip(269), dip(52))
        setText(text)
        isAllCaps = true
        setTextColor(Color.WHITE)
        textSize = 16f
        typeface = semiBold
        letterSpacing = 0.08f
    }
}

/**
 * The background image and the text column are both placed at the top of the RelativeLayout, so
 * they overlap. The column is added later and draws above the image.
 */
inline fun ViewManager.actionButton2Lines(text: Int, descText: Int): RelativeLayout {
    return relativeLayout {
        imageView {
            setImageDrawable(resources.getDrawable(R.drawable.btn_bg_active_primary))
        }.layoutParams = RelativeLayout.LayoutParams(dip(269), dip(52)).apply {
            addRule(RelativeLayout.CENTER_HORIZONTAL)
        }

        verticalLayout {
            gravity = Gravity.CENTER
            textView {
                textColor = Color.WHITE
                textSize = 15.4f
                typeface = semiBold
                letterSpacing = 0.1f
                isAllCaps = true

                setText(text)

            }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                // The text column is not limited to the image height. This 10dp top margin is what
                // moves the first line down onto the image.
                topMargin = dip(10)
            }

            textView {
                textColor = Color.WHITE
                textSize = 11.2f
                typeface = regularItalic
                setText(descText)
            }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)

        }.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
            width = matchParent
            addRule(RelativeLayout.CENTER_HORIZONTAL)

        }

    }

}

/**
 * Returns the inner SuperRecyclerView, not the relativeLayout that wraps it and is added to this
 * ViewManager. The super_recycler layout must contain a SuperRecyclerView with id list.
 */
inline fun ViewManager.initSuperRecyclerView():SuperRecyclerView
{
    // Set inside the relativeLayout lambda. relativeLayout runs its init block before it returns,
    // so the value is already set when the !! below runs.
    var superRecyclerView: SuperRecyclerView? = null

    relativeLayout {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this as root lets the inflater build RelativeLayout params from the XML.
        // attachToRoot is false, so addView below adds the view exactly once.
        val rootLayout = inflater.inflate(R.layout.super_recycler, this, false) as RelativeLayout
        addView(rootLayout)
        rootLayout.layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)

        superRecyclerView = rootLayout.findViewById<SuperRecyclerView>(R.id.list).apply {
            // Nested scrolling is turned off, so the list leaves scrolling to an enclosing
            // scrolling parent.
            recyclerView.isNestedScrollingEnabled = false
            recyclerView.layoutManager = LinearLayoutManager(context).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
        }
    }

    return superRecyclerView!!
}

/**
 * Called with no argument, it disables the button. Passing false restores full opacity and the
 * enabled state.
 */
fun Button.disableAndFade(disable: Boolean = true){
    when(disable){
        true -> {
            alpha = 0.5f
            isEnabled = false
        }
        false -> {
            alpha = 1f
            isEnabled = true
        }
    }
}

/**
 * value is in pixels, for example margin(dip(8), MarginPosition.TOP). Only MarginLayoutParams can
 * hold margins, so any other params type makes the call do nothing.
 */
fun View.margin(value: Int, position: MarginPosition) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams
    when(position) {
        MarginPosition.LEFT -> params?.leftMargin = value
        MarginPosition.RIGHT -> params?.rightMargin = value
        MarginPosition.TOP -> params?.topMargin = value
        MarginPosition.BOTTOM -> params?.bottomMargin = value
    }
    // When the cast failed, this returns without assigning. Reassigning layoutParams otherwise
    // makes the view lay itself out again with the new margin.
    layoutParams = params ?: return
}

fun View.fillParent() {
    if (layoutParams == null) {
        layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
    } else {
        // The params object is changed in place and then reassigned, so the parent is asked to lay
        // the view out again.
        layoutParams = layoutParams.apply {
            width = matchParent
            height = matchParent
        }
    }
}

fun getScreenWidth():Float
{
    val displayMetrics = Resources.getSystem().displayMetrics

    // Width in dp: for example, 1080 px at density 3.0 gives 360.
    return displayMetrics.widthPixels/displayMetrics.density
}

fun getScreenWidthInPx():Int
{
    return Resources.getSystem().displayMetrics.widthPixels
}

fun getScreenHeightInPx(): Int {
    return Resources.getSystem().displayMetrics.heightPixels
}

/**
 * Walks the tree depth first. Buttons and EditTexts are TextView subclasses, so they change too.
 * Each matching child is logged by its index within its own parent.
 */
fun ViewGroup.setAllTextViewTypeface(typeface: Typeface, textSize: Float)
{
    for(i in 0 until this.childCount)
    {
        val curChild = this.getChildAt(i)
        if(curChild is TextView)
        {
            log("child ${i}")
            curChild.typeface = typeface
            // The size is in sp. The all-caps setting is also cleared.
            curChild.textSize = textSize
            curChild.isAllCaps = false


        }else if( curChild is ViewGroup)
        {
            curChild.setAllTextViewTypeface(typeface,textSize)
        }
    }
}

fun getStatusBarHeight(): Int {
    var result = 0
    val resources = MainApplication.applicationContext().resources
    // getIdentifier returns 0 when the platform has no resource by that name, so the result then
    // stays 0. Otherwise the height is in pixels.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId > 0) {
        result = resources.getDimensionPixelSize(resourceId)
    }
    return result
}

fun TabLayout.setTabTypeface(typeface: Typeface, textSize: Float)
{
    // The tab views are taken from the TabLayout's first child. If no child exists, the cast
    // throws. Only tabs present at the time of the call are restyled.
    val tab = this.getChildAt(0) as ViewGroup
    tab.setAllTextViewTypeface(typeface,textSize)
}

/**
 * A variant with no configuration block: it always uses theme 0 and an empty init.
 */
inline fun ViewManager.textInputEditText(): TextInputEditText {
    return ankoView({ TextInputEditText(it) }, theme = 0) {}
}
