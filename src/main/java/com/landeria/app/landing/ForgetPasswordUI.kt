/*
 * Builds the forgot-password screen with Anko. It places a full-size background image under a
 * navigation bar, then a scrolling, centred column holding a logo, a description, an email label
 * and field, and a reset button. The views a caller needs later are kept in lateinit fields. These
 * are only set once createView has run, so they must not be read before then.
 */
package com.landeria.app.landing

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.landeria.app.R
import com.landeria.app.utils.actionButton
import com.landeria.app.utils.disableAndFade
import com.landeria.app.utils.regular
import com.landeria.app.utils.labelStyle
import com.landeria.app.utils.c
import com.landeria.app.utils.s
import com.landeria.app.views.OSEditText
import com.landeria.app.views.OSNavigationBar

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class ForgetPasswordUI : AnkoComponent<Any> {
    /**
     * Assigned inside createView; reading any of these four fields before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nav: OSNavigationBar
    lateinit var emailLabel: TextView
    lateinit var emailField: OSEditText
    lateinit var resetButton: Button

    override fun createView(ui: AnkoContext<Any>): View = ui.apply {
        relativeLayout {
            // Added first in the RelativeLayout so it is drawn beneath the bar and the scroll
            // view; FIT_XY stretches the drawable over the whole screen without keeping its aspect
            // ratio.
            imageView {
                backgroundColor = Color.WHITE
                scaleType = ImageView.ScaleType.FIT_XY
                setImageResource(R.drawable.bg_0_0_1_login_sign_up)
            }.lparams(matchParent, matchParent)

            backgroundColor = Color.WHITE

            nav = ankoView({ OSNavigationBar(it) }, theme = 0) {
                // A generated id is needed because the scroll view is placed with below(nav), and
                // a RelativeLayout rule can only point at a view that has an id.
                id = View.generateViewId()
                title = s(R.string.forgot_password)
                useTransparentStyle()
            }

            scrollView {
                verticalLayout {
                    gravity = Gravity.CENTER
                    imageView {
                        id = View.generateViewId()
                        setImageResource(R.drawable.logo_login_sign_up)
                    }.lparams {
                        height = dip(60)
                        topMargin = dip(70)
                    }

                    textView {
                        typeface = regular
                        textSize = 13.4f
                        textColor = c(R.color.black_26)
                        setText(R.string.description_forget_password)
                    }.lparams {
                        topMargin = dip(24)
                    }

                    verticalLayout {
                        linearLayout {
                            // The label gets a fixed 90dp width so the email field beside it
                            // starts at the same place whatever the translated word's length.
                            emailLabel = textView(String.format("%s", resources.getString(R.string.email))) {
                                labelStyle()
                                textColor = c(R.color.black_26)
                            }.lparams {
                                width = dip(90)
                            }

                            // Email-typed field marked required with a six-character minimum,
                            // while isNeedValidation is switched off for it.
                            emailField = ankoView({ OSEditText(it, OSEditText.FieldType.email) }, theme = 0) {
                            }.apply {
                                isRequired = true
                                minLength = 6
                                isNeedValidation = false
                            }
                        }.lparams(width = matchParent, height = wrapContent)
                    }.lparams(width = matchParent, height = wrapContent) {
                        topMargin = dip(25)
                        horizontalMargin = dip(40)
                    }

                    // The button is passed to disableAndFade right after creation, so it starts in
                    // that state and the code driving this screen has to switch it back on.
                    resetButton = actionButton(R.string.reset_password).lparams {
                        topMargin = dip(18)
                    }.apply {
                        disableAndFade()
                    }

                    // Sizes the column inside the scroll view to full width and wrap height, so it
                    // can grow taller than the screen and scroll; horizontal gravity centres the
                    // children.
                    lparams(width = matchParent, height = wrapContent) {
                        setHorizontalGravity(Gravity.CENTER)
                    }
                }
            }.lparams(matchParent, matchParent) {
                // Keeps the scroll content under the navigation bar instead of overlapping it;
                // this depends on nav having the id set above.
                below(nav)
            }
        }
    }.view
}
