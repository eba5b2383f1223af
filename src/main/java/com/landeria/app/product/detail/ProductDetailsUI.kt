/*
 * Builds the product details screen with Anko: a navigation bar, and below it a scroll view
 * holding an image pager header, title, rating row, a row of action buttons and a tab strip with
 * its own pager. createView creates every view and stores the ones callers need in lateinit
 * properties, so it must run before any of them is read, including through setSaved. Callers use
 * those references to fill content, set adapters and attach click listeners. setSaved then
 * restyles the save button in place.
 */
package com.landeria.app.product.detail

import android.graphics.Color
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.utils.MZLayout
import com.landeria.app.utils.bold
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.s
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.show
import com.landeria.app.views.OSNavigationBar
import com.landeria.app.views.RatingBoxView
import com.rd.PageIndicatorView

import hk.com.orix.app.Utils.WrapContentHeightViewPager

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.support.v4.viewPager

/**
 * One instance backs one built layout, because each createView call overwrites every stored view
 * reference.
 */
class ProductDetailsUI(): AnkoComponent<BaseActivity> {
    /**
     * Each lateinit property is assigned only inside createView. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var scrollView: ScrollView
    lateinit var nav: OSNavigationBar
    lateinit var pager: ViewPager
    lateinit var pagerIndicator: PageIndicatorView
    /**
     * Holds the white header container that stacks the image pager, overlay, indicator and warning
     * icons. createView fixes its height at 298 dip.
     */
    lateinit var imageHeader: RelativeLayout
    lateinit var titleTextView: TextView
    lateinit var ratingBoxView: RatingBoxView
    lateinit var ratingHelpButton: ImageView
    lateinit var tab: TabLayout
    lateinit var tabPager: ViewPager
    lateinit var saveButtonView: RelativeLayout
    lateinit var ownedButtonView: RelativeLayout
    /**
     * Both warning icons start with show set to false, so callers decide per product whether to
     * change that.
     */
    lateinit var healthAlertIcon: ImageView
    lateinit var euBanIcon: ImageView
    lateinit var saveButtonIcon: ImageView
    lateinit var saveButtonTextView: TextView
    lateinit var shareButtonView: RelativeLayout
    lateinit var reportButtonView: RelativeLayout

    /**
     * Changes background, icon, text colour and label together so the button never mixes the two
     * looks. true gives the filled shape, active wishlist icon, white text and the saved string.
     * false gives the outlined shape, normal icon, soft_blue text and the save string.
     */
    fun setSaved(saved: Boolean) {
        if(saved) {
            saveButtonView.background = d(R.drawable._shape_filled_button_small)
            saveButtonIcon.setImageDrawable(d(R.drawable.btn_active_wishlist))
            saveButtonTextView.textColor = Color.WHITE
            saveButtonTextView.text = saveButtonTextView.s(R.string.saved)
        } else {
            // This branch repeats the styling createView applies at start, so changing the default
            // look means editing both places.
            saveButtonView.background = d(R.drawable._shape_outlined_button_small)
            saveButtonIcon.setImageDrawable(d(R.drawable.btn_normal_wishlist))
            saveButtonTextView.textColor = c(R.color.soft_blue)
            saveButtonTextView.text = saveButtonTextView.s(R.string.save)
        }
    }

    /**
     * Returns the root relativeLayout built inside ui's context. Each block below runs with the
     * layout being built as its receiver.
     */
    override fun createView(ui: AnkoContext<BaseActivity>) = with(ui)
    {
        relativeLayout {
            backgroundColor = c(R.color.background)
            // The generated id lets the scroll view use below(nav). RelativeLayout rules resolve
            // anchors by id, so an anchor without one cannot be matched.
            nav = ankoView({ OSNavigationBar(it) }, 0) {
                id = View.generateViewId()
            }.apply { this.title = s(R.string.details) }
            scrollView {
                verticalLayout {
                    relativeLayout {
                        backgroundColor = Color.WHITE

                        // The pager fills the header. Its size therefore comes from the header's
                        // fixed 298 dip height.
                        pager = viewPager {}.lparams(MATCH_PARENT, MATCH_PARENT)

                        // Children of a RelativeLayout draw in the order they are added. This
                        // overlay sits above the pager images and dims them at 0.2 alpha.
                        view {
                            background = d(R.drawable._shape_product_overlay)
                            alpha = 0.2f
                        }.lparams(MATCH_PARENT, MATCH_PARENT)

                        // The indicator is added after the overlay so it draws on top. It is
                        // pinned to the header's bottom centre in a 40 dip tall band.
                        pagerIndicator = ankoView({ PageIndicatorView(it) }, 0) {
                            setRadius(dip(1))
                            setPadding(6)
                        }.lparams(width = WRAP_CONTENT, height = dip(40)) {
                            alignParentBottom()
                            centerHorizontally()
                        }

                            // The icon row sits at the header's bottom-left, 20 dip from the left
                            // and 19 dip from the bottom. Both icons are 27 dip tall, with a 9 dip
                            // gap after the health icon.
                            linearLayout {
                                healthAlertIcon = imageView {
                                    show = false
                                    imageResource = R.drawable.icons_health_warning
                                }.lparams {
                                    height = dip(27)
                                    rightMargin = dip(9)
                                }
                                euBanIcon = imageView {
                                    show = false
                                    imageResource = R.drawable.icons_eu_banned
                                }.lparams {
                                    height = dip(27)
                                }
                            }.lparams {
                                alignParentBottom()
                                leftMargin = dip(20)
                                bottomMargin = dip(19)
                            }

                        // Inside this lambda, this is the header RelativeLayout itself, not the
                        // component.
                        imageHeader = this
                    }.lparams(width = MATCH_PARENT, height = dip(298))
                    titleTextView = textView{
                        typeface = bold
                        textSize = 15.4f
                        textColor = c(R.color.black_26)
                    }.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT) {
                        topMargin = dip(19)
                        horizontalMargin = dip(19)
                    }
                    relativeLayout {
                        // The id is required because the label below is placed with
                        // rightOf(ratingHelpButton).
                        ratingHelpButton = imageView{
                            id = View.generateViewId()
                            imageResource = R.drawable.icon_purple_helpcircled
                        }.lparams() {}
                        textView {
                            typeface = semiBold
                            textSize = 13.4f
                            textColor = c(R.color.black_26)
                            // Tapping the label forwards to the help button. Whatever click
                            // listener callers attach to ratingHelpButton also runs for the label.
                            // callOnClick calls only the attached listener, without the press
                            // handling that performClick adds.
                            onClick {
                                ratingHelpButton.callOnClick()
                            }
                            setText(R.string.overall_score)
                        }.lparams() {
                            centerVertically()
                            rightOf(ratingHelpButton)
                            leftMargin = dip(5)
                        }
                    }.lparams() {
                        topMargin = dip(18)
                        horizontalMargin = dip(19)
                    }

                    // The box uses the WIDE style. horizontalMargin is set after rightMargin and
                    // covers both sides, so the final right margin is 19 dip, not 5.
                    ankoView({ RatingBoxView(it, RatingBoxView.BoxStyle.WIDE) }, 0) {}.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT) {
                        rightMargin = dip(5)
                        topMargin = dip(10)
                        horizontalMargin = dip(19)
                    }.apply {
                        ratingBoxView = this
                    }

                    // Button widths are 115, 105, 35 and 35, with three left gaps of 10, for 320
                    // in MZLayout.dp units in total. Outer margins of 19 on each side come on top
                    // of that.
                    linearLayout {
                        relativeLayout {
                            background = d(R.drawable._shape_outlined_button_small)
                            linearLayout() {
                                // The icon and label are kept so setSaved can restyle them. Their
                                // starting values match setSaved(false).
                                saveButtonIcon = imageView {
                                    imageResource = R.drawable.btn_normal_wishlist
                                }
                                saveButtonTextView = textView {
                                    textColor = c(R.color.soft_blue)
                                    typeface = semiBold
                                    textSize = 16f
                                    setAllCaps(true)
                                    setText(R.string.save)
                                }.lparams {
                                    leftMargin = dip(9)
                                }
                            }.lparams() {
                                // centers the icon and label inside the button
                                setGravity(Gravity.CENTER)
                            }
                        }.lparams() {
                            width = MZLayout.dp(115)
                            height = MZLayout.dp(34)
                        }.apply {
                            // The whole save container is exposed so callers can attach one click
                            // target and so setSaved can swap its background.
                            saveButtonView = this
                        }
                        relativeLayout {
                            background = d(R.drawable._shape_outlined_button_small)
                            linearLayout() {
                                // Only the owned button's container is stored. Its icon and label
                                // cannot be changed after creation.
                                imageView {
                                    imageResource = R.drawable.btn_normal_purchase_log
                                }
                                textView {
                                    textColor = c(R.color.soft_blue)
                                    typeface = semiBold
                                    textSize = 16f
                                    setAllCaps(true)
                                    setText(R.string.owned)
                                }.lparams {
                                    leftMargin = dip(9)
                                }
                            }.lparams() {
                                // centers the icon and label inside the button
                                setGravity(Gravity.CENTER)
                            }
                        }.lparams() {
                                // The owned button is 10 units narrower than the save button and
                                // leads with a 10-unit gap.
                                width = MZLayout.dp(105)
                                height = MZLayout.dp(34)
                                leftMargin = MZLayout.dp(10)
                            }
                            .apply {
                                ownedButtonView = this
                            }
                        relativeLayout {
                            background = d(R.drawable._shape_outlined_button_small)
                            // Share and report are icon-only squares of 35 by 35 units, each with
                            // its icon centred.
                            imageView{
                                imageResource = R.drawable.btn_normal_share
                            }.lparams() {
                                centerInParent()
                            }
                        }.lparams() {
                            width = MZLayout.dp(35)
                            height = MZLayout.dp(35)
                            leftMargin = MZLayout.dp(10)
                        }.apply {
                            shareButtonView = this
                        }
                        relativeLayout {
                            background = d(R.drawable._shape_outlined_button_small)
                            imageView{
                                imageResource = R.drawable.btn_normal_report
                            }.lparams() {
                                centerInParent()
                            }
                        }.lparams() {
                            width = MZLayout.dp(35)
                            height = MZLayout.dp(35)
                            leftMargin = MZLayout.dp(10)
                        }.apply {
                            reportButtonView = this
                        }
                    }.lparams() {
                        topMargin = dip(19)
                        horizontalMargin = MZLayout.dp(19)
                    }
                    relativeLayout {
                        // The generated id lets tabPager use below(tab). Scrollable mode lets the
                        // tab strip scroll sideways when its tabs do not fit the width.
                        tab = ankoView({ TabLayout(it) }, 0) {
                            id = View.generateViewId()
                            setSelectedTabIndicatorColor(c(R.color.soft_blue))
                            setTabTextColors(c(R.color.black_26), c(R.color.soft_blue))
                            backgroundColor = Color.TRANSPARENT
                            tabMode = TabLayout.MODE_SCROLLABLE
                            tabGravity = TabLayout.GRAVITY_FILL
                            tabMode = TabLayout.MODE_SCROLLABLE
                        }.lparams() {
                            width = MATCH_PARENT
                            horizontalMargin = dip(13)
                        }
                        // The pager sits inside the scroll view under the tabs. The id gives
                        // below(tab) a real anchor. offscreenPageLimit 3 keeps up to three pages
                        // on each side of the current one built.
                        tabPager = ankoView({ WrapContentHeightViewPager(it) }, 0) {
                            id = View.generateViewId()
                            offscreenPageLimit = 3
                        }.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT) {
                            width = MATCH_PARENT
                            below(tab)
                        }
                    }.lparams(MATCH_PARENT, WRAP_CONTENT)
                }
            }.lparams(MATCH_PARENT, MATCH_PARENT) {
                // The scroll view fills all space under the navigation bar, so only the bar stays
                // fixed while everything else scrolls.
                below(nav)
            }.apply { scrollView = this }
        }
    }
}
