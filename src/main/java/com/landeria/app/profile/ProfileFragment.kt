/*
 * Builds the profile screen in code, wires its buttons to other screens, and shows a one-time
 * tutorial overlay. setupUI creates the ProfileUI that every other method reads through the
 * lateinit ui field. viewDidLoad subscribes to profile picture events, which onDestroy removes.
 * onResume reloads the user and refreshes the screen each time the fragment returns. onViewCreated
 * starts showTutorial half a second later. It places copies of some live controls at their
 * measured screen positions on a dark layer over the activity root, then records in shared
 * preferences that the tutorial has been shown.
 */
package com.landeria.app.profile

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout

import cafe.adriel.kbus.KBus

import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.base.BaseVmFragment
import com.landeria.app.misc.OSGlobal
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.ProfilePicUpdatedEvent
import com.landeria.app.profile.contributionHistory.ContributionHistoryActivity
import com.landeria.app.settings.SettingsActivity
import com.landeria.app.signup.SignUpActivity
import com.landeria.app.utils.c
import com.landeria.app.utils.click
import com.landeria.app.utils.d
import com.landeria.app.utils.regular
import com.landeria.app.utils.s
import com.landeria.app.utils.semiBold
import com.landeria.app.views.OSButton

import group.infotech.drawable.dsl.solidColor

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.alignTop
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.defaultSharedPreferences
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class ProfileFragment : BaseVmFragment<ProfileViewModel>() {

    /**
     * Assigned only in setupUI, so any access before that runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ui: ProfileUI

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)
        setupViewModel(ProfileViewModel::class.java)
        // The subscription is keyed on this fragment, which lets onDestroy drop it with
        // KBus.unsubscribe(this); each event redraws the profile picture in place.
        KBus.subscribe<ProfilePicUpdatedEvent>(this) {
            ui.forceUpdateProfilePic()
        }

        // Expand the health conditions list once the view has been laid out
        ui.expandableView.post { ui.expandableView.expand(false) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The 500 ms delay lets layout finish first: showTutorial reads view sizes and screen
        // rectangles, and Bitmap.createBitmap throws IllegalArgumentException if pointTips still
        // has width or height 0. The no-argument Handler posts to the current thread's looper.
        Handler().postDelayed({
            showTutorial()
        }, 500)

    }

    override fun onDestroy() {
        super.onDestroy()
        KBus.unsubscribe(this)
    }

    override fun onResume() {
        super.onResume()
        // The loading indicator stays up until the fetch callback hides it; the response is
        // ignored and ui.setUserData reads whatever the user manager now holds.
        parentActivity?.showLoading()
        OSUserManager.fetchUserInfo { resp ->
            parentActivity?.hideLoading()
            ui.setUserData()
        }
    }

    override fun setupUI(): View {
        ui = ProfileUI()
        // context!! throws if the fragment is not attached when the view is built.
        val view = ui.createView(AnkoContext.create(context!!, context!!, false))

        // The arrow tracks the state: icon_arrow_up while expanded, icon_arrow_down while
        // collapsed.
        ui.healthConditionsBarView.onClick {
            if (ui.expandableView.isExpanded) {
                ui.expandableView.collapse(false)
                ui.healthConditionsArrowImageView.setImageDrawable(d(R.drawable.icon_arrow_down))
            } else {
                ui.expandableView.expand(false)
                ui.healthConditionsArrowImageView.setImageDrawable(d(R.drawable.icon_arrow_up))
            }
        }
        // The initial state, expanded with an up arrow, has to match the toggle's logic, or the
        // first tap shows the wrong arrow.
        ui.healthConditionsArrowImageView.setImageDrawable(d(R.drawable.icon_arrow_up))
        ui.expandableView.expand(false)

        ui.createAccountButton.onClick {
            parentActivity?.let {
                val intent = Intent(it, SignUpActivity::class.java)
                // The anonymous_signup flag is the only difference from the right bar button,
                // which opens the same sign-up screen without it.
                intent.putExtra("anonymous_signup", true)
                // Per the Android Activity API, a negative request code means no result comes
                // back, so this acts like startActivity.
                it.startActivityForResult(intent, -1, null)
            }
            parentActivity?.overridePushAnimation()
        }

        ui.rightBarButtonView.onClick {
            parentActivity?.let {
                val intent = Intent(it, SignUpActivity::class.java)
                it.startActivityForResult(intent, -1, null)
            }
            parentActivity?.overridePushAnimation()
        }

        ui.leftBarButton.onClick{
            parentActivity?.let {
                val intent = Intent(it, SettingsActivity::class.java)
                it.startActivityForResult(intent, -1, null)
            }
            parentActivity?.overridePushAnimation()
        }

        ui.historyButton.onClick{
            parentActivity?.let {
                val intent = Intent(it, ContributionHistoryActivity::class.java)
                it.startActivityForResult(intent, -1, null)
            }
            parentActivity?.overridePushAnimation()
        }

        // tapping on the point tips opens the point system page
        ui.pointTips.onClick {
            // The URL comes from OSGlobal.copywritings through a safe call, so it is null when the
            // copywritings have not been loaded.
            parentActivity?.openURL(OSGlobal.copywritings?.point_system_url, s(R.string.membership_tier_points), true)
        }

        return view
    }

    private fun showTutorial(){

        // The key tutorial_profile is shared with the write at the end; if the activity is gone,
        // null preferences are passed in.
        if (vm.haveShownTutorial(activity?.defaultSharedPreferences, "tutorial_profile")){
            return
        }

        (activity as? BaseActivity)?.getRootView()?.let { container ->
            container.relativeLayout {
                // Filling the root with an elevation of 90 puts the dark layer above its sibling
                // views.
                layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
                backgroundColor = c(R.color.black_80)
                elevation = 90f

                // consume taps so the screen below the overlay is not clickable
                click {

                }

                // The settings image is only a picture, with no click handler, so a tap on it
                // falls through to the overlay's empty click.
                imageButton {
                    background = null
                    imageResource = R.drawable.btn_white_settings

                }.lparams(wrapContent, wrapContent){
                    leftMargin = dip(20)
                    topMargin = dip(32)
                }

                // A generated id is needed so that the leftOf, alignTop and below rules on the
                // next views can point at this view.
                val editButton = linearLayout {

                    id = View.generateViewId()

                    textView {
                        typeface = regular
                        textColor = Color.WHITE
                        letterSpacing = 0.05f
                        textSize = 14f
                        gravity = Gravity.CENTER

                        textResource = R.string.edit

                    }.lparams(wrapContent, matchParent){
                        topMargin = dip(2)
                        rightMargin = dip(5)
                    }

                    imageView {
                        imageResource = R.drawable.icon_white_edit
                    }.lparams(wrapContent, matchParent)

                }.lparams(wrapContent, wrapContent){

                    alignParentRight()
                    rightMargin = dip(19)
                    topMargin = dip(33)
                }

                // Given its own id so the explanation text below can anchor under it with
                // below(editTipImageView).
                val editTipImageView = imageView {
                    id = View.generateViewId()
                    imageResource = R.drawable.icon_tutorial_profile_edit
                }.lparams(wrapContent, wrapContent){

                    leftOf(editButton)
                    alignTop(editButton)
                    rightMargin = dip(10)
                    topMargin = dip(2)
                }

                textView {

                    textSize = 13f
                    textColor = c(R.color.white)
                    typeface = regular
                    gravity = Gravity.CENTER_VERTICAL
                    textResource = R.string.tutorial_profile_edit

                }.lparams(wrapContent, wrapContent){

                    below(editTipImageView)
                    topMargin = dip(5)
                    alignParentRight()
                    rightMargin = dip(34)
                }

                // OK is the only way out of the overlay; this@relativeLayout removes the whole
                // overlay, not just the button.
                ankoView({ OSButton(it, OSButton.ButtonType.normal) }, theme = 0) {
                    background = d(R.drawable._shape_filled_gradient_button)
                    text = s(R.string.ok_got_it)
                    titleView.typeface = semiBold
                    titleView.textSize = 16f
                    titleView.textColor = c(R.color.white)
                    titleView.isAllCaps = true
                    click {
                        container.removeView(this@relativeLayout)
                    }
                }.lparams(dip(163), dip(42)){
                    centerHorizontally()
                    topMargin = dip(202)
                }

                // Overlay copies of the profile controls at their on-screen positions
                val width = ui.pointTips.width
                val height = ui.pointTips.height
                // The bitmap is a frozen snapshot of pointTips: later changes to the real view do
                // not show here.
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // draw renders the view's current content into the bitmap at its own origin.
                ui.pointTips.draw(canvas)

                imageView {
                    setImageBitmap(bitmap)
                }.lparams(wrapContent, wrapContent){

                    // getGlobalVisibleRect gives window coordinates, so using top and left as
                    // margins lines the copy up with the original only while the root container
                    // starts at the window's top-left corner.
                    val viewRect  = Rect()
                    ui.pointTips.getGlobalVisibleRect(viewRect)
                    topMargin = viewRect.top
                    leftMargin = viewRect.left
                }

                ankoView({ OSButton(it, OSButton.ButtonType.buttonWithIconBig) }, theme = 0) {
                    text = s(R.string.view_point_history)
                    icon = d(R.drawable.btn_soft_blue_history)

                    background = GradientDrawable().apply {
                        gradientType = GradientDrawable.LINEAR_GRADIENT
                        shape = GradientDrawable.RECTANGLE
                        solidColor = c(R.color.white)
                        cornerRadius = dip(26).toFloat()
                    }
                    titleView.textColor = c(R.color.soft_blue)
                    titleView.typeface = semiBold
                    titleView.textSize = 15f
                    titleView.letterSpacing = 0.08f
                }.lparams(ui.historyButton.width, ui.historyButton.height){

                    val viewRect = Rect()
                    ui.historyButton.getGlobalVisibleRect(viewRect)
                    topMargin = viewRect.top
                    leftMargin = viewRect.left
                }

                // Shows the string resource text, not the live label, placed at the real label's
                // screen position.
                textView {

                    textSize = 14f
                    textColor = c(R.color.white)
                    typeface = semiBold
                    textResource = R.string.referred_by

                }.lparams(wrapContent, wrapContent){

                    val viewRect = Rect()
                    ui.referredByTitleTextView.getGlobalVisibleRect(viewRect)
                    topMargin = viewRect.top
                    leftMargin = viewRect.left
                }

                // Shows the referrer_s_email string resource rather than the user's actual
                // referrer, at the position of the real text view.
                textView {

                    textSize = 14f
                    textColor = c(R.color.grey_b4)
                    typeface = semiBold
                    textResource = R.string.referrer_s_email

                }.lparams(wrapContent, wrapContent){

                    val viewRect = Rect()
                    ui.referredByTextView.getGlobalVisibleRect(viewRect)
                    topMargin = viewRect.top
                    leftMargin = viewRect.left
                }
            }

            // Written only inside the let, so if there is no BaseActivity or root view the flag
            // stays unset and the tutorial is tried again on the next view creation.
            vm.setHaveShownTutorial(activity?.defaultSharedPreferences?.edit(), "tutorial_profile")
        }
    }
}
