/*
 * Builds the home screen in code with Anko and drives its floating database menu. createView must
 * run first, because it fills every lateinit view field and the context that the menu methods use.
 * The content area has a logo, a search bar, and a fragment container. Suggestion and no-result
 * panels sit over the container below the search bar. A separate overlay holds a round menu button
 * and three labelled rows. showDataBaseMenu fades those rows in or out, blurs the content, and
 * tracks its state in inMenu and isMenuAnimating. showNoResult toggles the empty-result panel and
 * sets its message.
 */
package com.landeria.app.home.main

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.github.florent37.rxanimator.RxAnimator
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.landeria.app.R
import com.landeria.app.utils.bryantMedium
import com.landeria.app.utils.c
import com.landeria.app.utils.initSuperRecyclerView
import com.landeria.app.utils.actionButton
import com.landeria.app.utils.regular
import com.landeria.app.utils.s
import com.landeria.app.utils.show
import com.landeria.app.utils.getStatusBarHeight
import com.landeria.app.views.OSSearchBar

import io.reactivex.rxkotlin.Observables

import jp.wasabeef.blurry.Blurry

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.above
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.sameRight
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout

/**
 * Holds references to the views it creates so callers can wire listeners and toggle panels after
 * createView returns; none of the methods work before that.
 */
class HomeUI : AnkoComponent<Any> {

    /**
     * Captured from the layout's context inside createView; showDataBaseMenu needs it to build the
     * Blurry composer and to get back onto the UI thread.
     */
    private lateinit var mContext: Context
    /**
     * Generated once per instance and given to the fragment FrameLayout, and public so code
     * outside the layout can address that container by id.
     */
    val fragmentContainerId = View.generateViewId()
    /**
     * True from the start of an opening until the start of a closing; it stops a second open or
     * close from stacking a new blur and new animations.
     */
    var inMenu = false
    /**
     * Set while the row fades run and cleared only in the zip completion callback; while it is
     * true, both directions of showDataBaseMenu return at once.
     */
    var isMenuAnimating = false

    /**
     * Target of the blur while the menu is open, so it must stay the view passed to both onto and
     * delete.
     */
    lateinit var contentView: ViewGroup
    lateinit var logoImage: ImageView
    lateinit var fragmentView: FrameLayout
    lateinit var menuCurrent: ImageButton
    lateinit var menuHealthButton: ImageView
    lateinit var menuIngredientButton: ImageView
    lateinit var menuProductButton: ImageView
    lateinit var menuHealthRow: RelativeLayout
    lateinit var menuProductRow: RelativeLayout
    lateinit var menuIngredientRow: RelativeLayout
    lateinit var menuBackground: RelativeLayout
    lateinit var searchBar: OSSearchBar
    lateinit var superRecyclerView: SuperRecyclerView
    lateinit var suggestSearchView: RelativeLayout
    lateinit var noResultView: ScrollView
    lateinit var noResultTextView: TextView
    lateinit var contributeButton: Button

    /**
     * Children added later in a RelativeLayout draw above earlier ones, so the menu overlay built
     * after contentView sits on top of it; within contentView, the no-result panel draws over the
     * suggestion panel, which draws over the fragment.
     */
    override fun createView(ui: AnkoContext<Any>): View = with(ui) {

        relativeLayout {
            backgroundColor = c(R.color.background)
            isFocusableInTouchMode = false
            mContext = context
            contentView = relativeLayout {
                logoImage = imageView(R.drawable.logo_login_sign_up) {
                    // The generated ids exist so that sibling rules such as below(logoImage) and
                    // below(searchBar) can refer to these views.
                    id = View.generateViewId()
                }.lparams(width = dip(125), height = dip(39)) {
                    centerHorizontally()
                    topMargin = dip(10)
                }
                searchBar = ankoView({ OSSearchBar(it) }, theme = 0) {
                    id = View.generateViewId()
                }.lparams(width = matchParent) {
                    topMargin = dip(10)
                    below(logoImage)
                }
                // Stretches from under the search bar to the bottom of the parent, so hosted
                // fragments fill the rest of the screen.
                fragmentView = frameLayout {
                    id = fragmentContainerId
                }.lparams(width = matchParent) {
                    below(searchBar)
                    topMargin = dip(10)
                    alignParentBottom()
                }
                // Has a solid background and is clickable so that, when shown over the fragment
                // area, it takes the touches instead of the fragment under it.
                suggestSearchView = relativeLayout {
                    backgroundColor = c(R.color.background)
                    show = false
                    isFocusableInTouchMode = true
                    isClickable = true

                    val suggestText = textView {
                        typeface = regular
                        textSize = 15.4f
                        textColor = c(R.color.black_26)
                        id = View.generateViewId()
                        setText(R.string.suggested_searches)
                    }.lparams {
                        topMargin = dip(20)
                        horizontalMargin = dip(19)

                    }
                    relativeLayout {
                        // Adds 80dp of empty space at the end of the list, and with clipToPadding
                        // off, rows still draw in that space while scrolling. The 76dp menu button
                        // and its 6dp bottom margin occupy the bottom-right corner of the screen.
                        superRecyclerView = initSuperRecyclerView().apply {
                            recyclerView.clipToPadding = false
                            recyclerView.setPadding(0, 0, 0, dip(80))
                        }
                    }.lparams(width = matchParent, height = matchParent) {
                        below(suggestText)
                        topMargin = dip(10)
                    }
                }.lparams(width = matchParent, height = matchParent) {
                    below(searchBar)
                }

              // Wrapped in a ScrollView so the icon, text, and 297dp button remain reachable on
              // screens too short for all of them.
              noResultView = scrollView {
                    show = false
                    verticalLayout {
                        setHorizontalGravity(Gravity.CENTER)
                        backgroundColor = c(R.color.background)
                        imageView(R.drawable.icon_grey_search_with_question_mark)
                                .lparams(width = WRAP_CONTENT, height = WRAP_CONTENT) {
                                    topMargin = dip(48)
                                }
                        noResultTextView = textView {
                                    textColor = c(R.color.grey_b4)
                                    typeface = regular
                                    textSize = 15.4f
                                    letterSpacing = 0.05f
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    setText(R.string.description_nothing_matched_your_search)
                                }.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT) {
                            topMargin = dip(20)
                        }

                        // Visibility is set only through showNoResult, separately from the panel
                        // itself.
                        contributeButton = actionButton(R.string.contribute_earn_points)
                                .lparams(width = dip(297), height = WRAP_CONTENT) {
                            topMargin = dip(64)
                            bottomMargin = dip(30)
                        }

                    }.lparams(width = matchParent, height = matchParent)
                }.lparams(width = matchParent, height = matchParent) {
                    below(searchBar)
                }

            }.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT) {
                // Adds the status-bar height as top padding so the logo starts below the status
                // bar and not under it.
                topPadding = getStatusBarHeight()
            }
            // Full-screen overlay that holds the menu. Its white background starts at alpha 0, so
            // it is invisible until showDataBaseMenu fades it in.
            relativeLayout {
                // It only becomes clickable after the open animation ends, so the dimmed area then
                // takes taps instead of letting them reach the content beneath.
                menuBackground = relativeLayout {
                    backgroundColor = Color.WHITE
                    alpha = 0f
                }.lparams(width = matchParent, height = matchParent)
                relativeLayout {
                    // Anchor for all three rows, which stack upward from it; it starts with the
                    // product icon.
                    menuCurrent = imageButton {
                        id = View.generateViewId()
                        background = null
                        setImageResource(R.drawable.btn_menu_product)
                    }.lparams(width = dip(76), height = dip(76)) {
                        rightMargin = dip(4)
                        bottomMargin = dip(6)
                        alignParentRight()
                        alignParentBottom()
                    }
                    // This row and the ingredient row need ids because the next row up is placed
                    // with above() against them.
                    menuHealthRow = relativeLayout {
                        id = View.generateViewId()
                        menuHealthButton = imageView {
                            background = null
                            id = View.generateViewId()
                            setImageResource(R.drawable.btn_menu_health)
                        }.lparams(width = dip(56), height = dip(56)) {
                            alignParentRight()
                        }
                        textView {
                            typeface = bryantMedium
                            textSize = 17.3f
                            textColor = c(R.color.black_26)
                            setText(R.string.health_condition_database)
                        }.lparams {
                            leftOf(menuHealthButton)
                            horizontalMargin = dip(7)
                            centerVertically()
                        }
                        alpha = 0f
                    }.lparams(width = matchParent, height = WRAP_CONTENT) {
                        above(menuCurrent)
                        sameRight(menuCurrent)
                        rightMargin = dip(10)
                        bottomMargin = dip(5)
                    }
                    menuIngredientRow = relativeLayout {
                        id = View.generateViewId()
                        menuIngredientButton = imageView {
                            background = null
                            id = View.generateViewId()
                            setImageResource(R.drawable.btn_menu_ingredient)
                        }.lparams(width = dip(56), height = dip(56)) {
                            alignParentRight()
                        }
                        textView {
                            typeface = bryantMedium
                            textSize = 17.3f
                            textColor = c(R.color.black_26)
                            setText(R.string.chemical_databsae)
                        }.lparams {
                            leftOf(menuIngredientButton)
                            horizontalMargin = dip(7)
                            centerVertically()
                        }
                        alpha = 0f
                    }.lparams(width = matchParent, height = WRAP_CONTENT) {
                        // Stacks above the health row, so the order upward from the button is
                        // health, ingredient, then product.
                        above(menuHealthRow)
                        sameRight(menuCurrent)
                        rightMargin = dip(10)
                        bottomMargin = dip(5)
                    }
                    // No id is set here because no other view is placed relative to this topmost
                    // row.
                    menuProductRow = relativeLayout {
                        menuProductButton = imageView {
                            background = null
                            id = View.generateViewId()
                            setImageResource(R.drawable.btn_menu_product)
                        }.lparams(width = dip(56), height = dip(56)) {
                            alignParentRight()
                        }
                        textView {
                            typeface = bryantMedium
                            textSize = 17.3f
                            textColor = c(R.color.black_26)
                            setText(R.string.product_database)
                        }.lparams {
                            leftOf(menuProductButton)
                            horizontalMargin = dip(7)
                            centerVertically()
                        }
                        alpha = 0f
                    }.lparams(width = matchParent, height = WRAP_CONTENT) {
                        above(menuIngredientRow)
                        sameRight(menuCurrent)
                        rightMargin = dip(10)
                        bottomMargin = dip(5)
                    }
                }.lparams(width = WRAP_CONTENT, height = matchParent) {
                    alignParentBottom()
                    alignParentRight()
                }
            }
        }
        view
    }

    /**
     * Precondition: createView must have run. Opening blurs contentView, fades the background to
     * 0.9 alpha, and reveals the rows. Closing undoes those steps in reverse order.
     */
    fun showDataBaseMenu(show: Boolean = true) {
        // These flags are applied before the guards below, so they change even when the call then
        // returns early.
        menuProductButton.isEnabled = show
        menuIngredientButton.isEnabled = show
        menuHealthButton.isEnabled = show
        if (show) {
            // Ignores a repeat open, and any call made while either animation is still running, so
            // only one blur and one set of fades is active at a time.
            if (inMenu || isMenuAnimating) {
                return
            }
            inMenu = true
            isMenuAnimating = true
            // Only building the composer happens off the main thread; applying it to contentView
            // is posted back, so the blur may appear slightly after the fades begin.
            doAsync {
                //我们要开启多线程去做Blurry
                val composer = Blurry.with(mContext).radius(10).sampling(2)
                //而显示在UI上，要始终在ui线程上完成
                mContext.runOnUiThread {
                    composer.onto(contentView)
                }
            }

            // Runs on its own with no callbacks; the menu state does not wait for this 200ms fade.
            RxAnimator.ofFloat(menuBackground, "alpha", 0.9f).animationDuration(200).subscribe()
            // Staggered by start delays of 0, 80, and 160ms with 80ms each, the rows appear
            // bottom-up, from health to product, over roughly 240ms.
            Observables.zip(
                    RxAnimator.ofFloat(menuHealthRow, "alpha", 1f).animationDuration(80).animationStartDelay(0),
                    RxAnimator.ofFloat(menuIngredientRow, "alpha", 1f).animationDuration(80).animationStartDelay(80),
                    RxAnimator.ofFloat(menuProductRow, "alpha", 1f).animationDuration(80).animationStartDelay(160))
                    .subscribe({

                    }, {

                    }, {
                        // Only here does the menu accept a new toggle, and only here does the
                        // background start taking taps.
                        isMenuAnimating = false
                        menuBackground.isFocusable = true
                        menuBackground.isClickable = true
                    })
        } else {
            // A close is accepted only when the menu is open and idle.
            if (!inMenu || isMenuAnimating) {
                return
            }
            inMenu = false
            isMenuAnimating = true
            // Removed before the fades start, so the content is sharp again while the rows are
            // still disappearing.
            Blurry.delete(contentView)
            // The 50ms delay lets the first row start fading before the background does.
            RxAnimator.ofFloat(menuBackground, "alpha", 0f).animationDuration(200).animationStartDelay(50).subscribe()
            // The reverse of the opening order: product, at the top, fades first and health, next
            // to the button, fades last, again over about 240ms.
            Observables.zip(
                    RxAnimator.ofFloat(menuProductRow, "alpha", 0f).animationDuration(80).animationStartDelay(0),
                    RxAnimator.ofFloat(menuIngredientRow, "alpha", 0f).animationDuration(80).animationStartDelay(80),
                    RxAnimator.ofFloat(menuHealthRow, "alpha", 0f).animationDuration(80).animationStartDelay(160))
                    .subscribe({

                    }, {

                    }, {
                        isMenuAnimating = false
                        // Lets touches on the transparent overlay area fall through to the content
                        // again.
                        menuBackground.isFocusable = false
                        menuBackground.isClickable = false
                    })
        }
    }

    /**
     * Example: showNoResult(true) shows the panel with the default message and no button, while
     * showNoResult(true, true, "x") shows the button and the text "x".
     */
    fun showNoResult(show: Boolean, withContributeButton: Boolean = false, customStr: String? = null) {
        noResultView.show = show
        // Set regardless of show, so hiding the panel also applies this flag, which defaults to
        // false.
        contributeButton.show = withContributeButton
        // A null customStr restores the default message, so a custom message from an earlier call
        // does not carry over.
        noResultTextView.text = customStr ?: noResultTextView.s(R.string.description_nothing_matched_your_search)
    }
}
