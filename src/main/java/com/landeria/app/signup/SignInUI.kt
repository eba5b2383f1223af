/*
 * Builds the sign-in screen in code with Anko. The screen has a full-screen background image, a
 * transparent navigation bar, and a scrolling column below the bar. The column holds a logo,
 * labelled email and password fields, a forgot-password link, a sign-in button and a sign-up link.
 * Each lateinit property is assigned while createView runs, so callers can only read them after
 * that to attach listeners or read input.
 */
package com.landeria.app.signup

import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.utils.actionButton
import com.landeria.app.utils.c
import com.landeria.app.utils.disableAndFade
import com.landeria.app.utils.labelStyle
import com.landeria.app.utils.regular
import com.landeria.app.utils.s
import com.landeria.app.views.OSEditText
import com.landeria.app.views.OSNavigationBar

import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView

class SignInUI : AnkoComponent<BaseActivity>{
    /**
     * Reading any of these lateinit properties before createView has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nav: OSNavigationBar
    lateinit var emailLabel: TextView
    lateinit var emailField: OSEditText
    lateinit var passwordLabel: TextView
    lateinit var passwordField: OSEditText
    lateinit var forgotPasswordButton: TextView
    lateinit var signinButton: Button
    lateinit var signupButton: TextView
    override fun createView(ui: AnkoContext<BaseActivity>): View = with(ui) {
        relativeLayout {
            // The background image is added first, so it draws beneath every later child of the
            // RelativeLayout. FIT_XY stretches it to fill the screen without keeping its aspect
            // ratio.
            imageView{
                backgroundColor = Color.WHITE
                scaleType = ImageView.ScaleType.FIT_XY
                imageResource = R.drawable.bg_0_0_1_login_sign_up
            }.lparams(matchParent,matchParent)

            backgroundColor = Color.WHITE
            nav = ankoView({ OSNavigationBar(it) }, theme = 0) {
                // The generated id is needed because the scroll view's below(nav) rule refers to
                // this bar by id.
                id = View.generateViewId()
                title = s(R.string.login)
                useTransparentStyle()
            }

            // Wrapping the form in a scroll view keeps all of it reachable on short screens.
            scrollView {
                verticalLayout {
                    gravity = Gravity.CENTER
                    imageView {
                        id = View.generateViewId()
                        imageResource = R.drawable.logo_login_sign_up
                    }.lparams(wrapContent, wrapContent){
                        height = dip(60)
                        topMargin = dip(70)
                    }

                    verticalLayout {
                        linearLayout {
                            // "%s".format returns the resource string unchanged.
                            emailLabel = textView("%s".format(resources.getString(R.string.email))){
                                labelStyle()
                                textColor = c(R.color.black_26)
                            }.lparams(width = wrapContent,height = wrapContent){
                                // Both labels get the same fixed 90dp width, so the email and
                                // password fields start at the same horizontal position.
                                width = dip(90)
                            }
                            emailField = ankoView({ OSEditText(it, OSEditText.FieldType.email) }, theme = 0) {}.apply {
                                isRequired = true
                                minLength = 6
                                isNeedValidation = false
                            }
                        }.lparams(matchParent, wrapContent)

                        linearLayout {
                            passwordLabel = textView("%s".format(resources.getString(R.string.password))){
                                labelStyle()
                                textColor = c(R.color.black_26)
                            }.lparams(width = wrapContent,height = wrapContent){
                                width = dip(90)
                            }
                            // Unlike the email field, this one sets no isRequired or minLength
                            // here.
                            passwordField = ankoView({ OSEditText(it, OSEditText.FieldType.password) }, theme = 0) {}.apply {
                                isNeedValidation = false
                            }
                        }.lparams(matchParent, wrapContent){
                            topMargin = dip(20)
                        }
                        forgotPasswordButton = textView {
                            textColor = Color.BLACK
                            textSize = 11.5f
                            typeface = regular
                            allCaps = false
                            background = null
                            this.paintFlags = Paint.UNDERLINE_TEXT_FLAG
                            padding = dip(5)
                            setText(R.string.forgot_password)
                        }.lparams(wrapContent, wrapContent){
                            // The 90dp left margin equals the label width, so the link sits under
                            // the start of the fields.
                            leftMargin = dip(90)
                            topMargin = dip(4)
                        }
                    }.lparams(matchParent, wrapContent){
                        topMargin = dip(25)
                        horizontalMargin = dip(40)
                    }

                    actionButton(R.string.sign_in).lparams(width = wrapContent, height = wrapContent){
                        topMargin = dip(18)
                    }.apply {
                        // The sign-in button starts disabled and faded, and nothing in this layout
                        // enables it again.
                        disableAndFade()
                    }.run {
                        signinButton = this
                    }
                    // This sign-up link is styled like the forgot-password link but has no
                    // padding. Its bottom margin leaves space at the end of the scrolled content.
                    textView {
                        textColor = Color.BLACK
                        textSize = 11.5f
                        typeface = regular
                        allCaps = false
                        background = null
                        this.paintFlags = Paint.UNDERLINE_TEXT_FLAG
                        setText(R.string.dont_have_account)
                    }.lparams(width = wrapContent, height = wrapContent){
                        topMargin = dip(19)
                        bottomMargin = dip(30)
                    }.run {
                        signupButton = this
                    }
                    // These params belong to the inner vertical layout inside the scroll view.
                    lparams(width = matchParent, height = wrapContent){
                        setHorizontalGravity(Gravity.CENTER)
                    }
                }
            }.lparams(width = matchParent, height = matchParent){
                below(nav)
            }
        }
        // view is the root relativeLayout built above, and it is what createView returns.
        view
    }
}
