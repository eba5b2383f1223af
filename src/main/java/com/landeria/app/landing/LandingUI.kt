/*
 * Builds the landing screen in code with the Anko DSL: a full-screen background image under a
 * centred vertical column. The column holds, top to bottom, a logo, a two-line anonymous-start
 * button with its description, Facebook, WeChat and email image buttons, a sign-up button and a
 * terms text. The public lateinit fields are assigned only inside createView, so reading them
 * before it runs throws UninitializedPropertyAccessException.
 */
package com.landeria.app.landing

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.landeria.app.R
import com.landeria.app.utils.actionButton
import com.landeria.app.utils.actionButton2Lines
import com.landeria.app.utils.c
import com.landeria.app.utils.regular
import com.landeria.app.utils.labelWithLine
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.linkTextColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class LandingUI : AnkoComponent<Any> {
    /**
     * Typed as RelativeLayout because that is the view type actionButton2Lines returns here.
     */
    lateinit var anonymousButton: RelativeLayout
    lateinit var emailButton: ImageButton
    lateinit var facebookButton: ImageButton
    lateinit var wechatButton: ImageButton
    lateinit var signupButton: Button
    lateinit var termsTextView: TextView


    override fun createView(ui: AnkoContext<Any>): View {
        with(ui) {
            // Children of the root are drawn in the order they are added, so the background image
            // sits behind the column.
            relativeLayout {
                imageView {
                    backgroundColor = Color.WHITE
                    // FIT_XY stretches the image to fill both width and height, ignoring its
                    // aspect ratio.
                    scaleType = ImageView.ScaleType.FIT_XY
                    setImageResource(R.drawable.bg_0_0_1_login_sign_up)
                }.lparams(width = matchParent, height = matchParent)

                verticalLayout {
                    gravity = Gravity.CENTER
                    imageView {
                        // Assigns a unique id at runtime rather than one from resources.
                        id = View.generateViewId()
                        setImageResource(R.drawable.logo_login_sign_up)
                    }.lparams {
                        height = dip(60)
                        topMargin = dip(70)
                    }

                    // lparams returns the view it configures, so the field receives the button
                    // itself.
                    anonymousButton = actionButton2Lines(R.string.start_to_use, R.string.as_an_anonymous_user).lparams {
                        topMargin = dip(29)
                    }

                    textView {
                        textSize = 13.4f
                        typeface = regular
                        textColor = c(R.color.black_26)
                        setText(R.string.description_anonymous_user)
                    }.lparams { topMargin = dip(19) }

                    labelWithLine(resources.getString(R.string.login_with)).lparams {
                        topMargin = dip(24)
                        width = matchParent
                    }

                    linearLayout {
                        facebookButton = imageButton {
                            // A null background removes the default button frame, so only the
                            // drawable shows.
                            background = null
                            setImageResource(R.drawable.btn_facebook_active)
                        }
                        wechatButton = imageButton {
                            background = null
                            setImageResource(R.drawable.btn_wechat_active)
                        }.lparams {
                            // The 8dp left margin goes on the second and third icons only, which
                            // puts equal gaps between all three.
                            leftMargin = dip(8)
                        }
                        emailButton = imageButton {
                            background = null
                            setImageResource(R.drawable.btn_email_active)
                        }.lparams {
                            leftMargin = dip(8)
                        }
                    }.lparams {
                        topMargin = dip(15)
                    }

                    labelWithLine(resources.getString(R.string.or)).lparams {
                        topMargin = dip(15)
                        width = matchParent
                    }

                    signupButton = actionButton(R.string.sign_up_with_email).lparams{
                        topMargin = dip(27)
                    }

                    termsTextView = textView {
                        textSize = 10.5f
                        typeface = regular
                        textColor = c(R.color.black_26)
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        // Links in the terms text use the body colour, and the transparent
                        // highlight hides the tap flash.
                        linkTextColor = c(R.color.black_26)
                        highlightColor = Color.TRANSPARENT
                        setText(R.string.description_accept_terms)
                    }.lparams {
                        topMargin = dip(19)
                    }
                }.lparams(width = matchParent, height = wrapContent) {
                    setHorizontalGravity(Gravity.CENTER)
                }

            }
        }
        // ui.view is the root relativeLayout, the first view added to this context.
        return ui.view
    }

}
