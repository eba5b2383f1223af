/*
 * Builds the change-password screen with Anko: a navigation bar at the top, a submit button pinned
 * to the bottom, and a scrolling column between them holding labelled fields for the current
 * password, the new password and its confirmation. createView returns the root view and also
 * stores each child it builds in a lateinit property. Those properties can only be read after
 * createView has run; reading one earlier throws UninitializedPropertyAccessException. The submit
 * button starts disabled.
 */
package com.landeria.app.settings.password

import android.graphics.Color
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.regular
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.labelStyle
import com.landeria.app.utils.s
import com.landeria.app.views.OSButton
import com.landeria.app.views.OSEditText
import com.landeria.app.views.OSNavigationBar
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomOf
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class ChangePasswordUI: AnkoComponent<BaseActivity>{
    /**
     * Every property below is assigned inside createView, so whoever holds this component can
     * reach the built views without looking them up by id.
     */
    lateinit var scrollView: ScrollView
    lateinit var descriptionTextView: TextView
    lateinit var nav: OSNavigationBar
    lateinit var passwordTextView: TextView
    lateinit var newPasswordTextView: TextView
    lateinit var confirmPasswordTextView: TextView
    lateinit var passwordEditText: OSEditText
    lateinit var newPasswordEditText: OSEditText
    lateinit var saveButton: OSButton
    lateinit var confirmPasswordEditText: OSEditText

    override fun createView(ui: AnkoContext<BaseActivity>): View = with(ui){
        relativeLayout {
            // This lets the root layout itself take focus in touch mode.
            isFocusableInTouchMode = true
            backgroundColor = c(R.color.background)
            // The title is set once the bar is attached to the layout
            ankoView({ OSNavigationBar(it) }, theme = 0) {
                // A generated id is needed because the scroll view's RelativeLayout rule
                // bottomOf(nav) refers to the bar by its id.
                id = View.generateViewId()
            }.apply {
                title = s(R.string.setting_change_password)
                // nav must be set here, before the scroll view is built, because the scroll view's
                // layout params read it.
                nav = this
            }
            // The button is added before the scroll view, but it does not depend on it; its
            // position comes only from alignParentBottom.
            ankoView({ OSButton(it, OSButton.ButtonType.buttonWithIcon) }, theme = 0) {
                saveButton = this
                text = s(R.string.submit)
                background = d(R.drawable._shape_filled_gradient_button)
                titleView.textColor = Color.WHITE
                titleView.typeface = semiBold
                titleView.textSize = 15f
                titleView.letterSpacing = 0.05f
                titleView.setAllCaps(true)
                // The button starts with enable = false, so it stays off until something sets it
                // to true.
                enable = false
                id = View.generateViewId()
            }.lparams(matchParent, dip(52)){
                bottomMargin = dip(19)
                horizontalMargin = dip(19)
                alignParentBottom()
            }
            scrollView {
                id = View.generateViewId()
                scrollView = this
                verticalLayout {
                    textView {
                        passwordTextView = this
                        labelStyle()
                        textResource = R.string.your_current_password
                    }.lparams(matchParent, wrapContent){
                        horizontalMargin = dip(19)
                        topMargin = dip(32)
                    }
                    // The current-password field uses passwordNoValidation. The new-password and
                    // confirm fields use the password and confirmPassword types instead.
                    ankoView({ OSEditText(it, OSEditText.FieldType.passwordNoValidation) }, theme = 0){
                        passwordEditText = this
                    }.lparams(matchParent, wrapContent){
                        horizontalMargin = dip(19)
                        topMargin = dip(10)
                    }
                    textView {
                        descriptionTextView = this
                        typeface = regular
                        textColor = c(R.color.black_26)
                        textSize = 13.4f
                        letterSpacing = 0.025f
                        textResource = R.string.password_tips
                    }.lparams(matchParent, wrapContent){
                        horizontalMargin = dip(19)
                        topMargin = dip(19)
                    }
                    textView {
                        newPasswordTextView = this
                        labelStyle()
                        textResource = R.string.your_new_password
                    }.lparams(matchParent, wrapContent){
                        horizontalMargin = dip(19)
                        topMargin = dip(19)
                    }
                    ankoView({ OSEditText(it, OSEditText.FieldType.password) }, theme = 0){
                        newPasswordEditText = this
                    }.lparams(matchParent, wrapContent){
                        horizontalMargin = dip(19)
                        topMargin = dip(10)
                    }
                    textView {
                        confirmPasswordTextView = this
                        labelStyle()
                        textResource = R.string.confrim_your_new_password
                    }.lparams(matchParent, wrapContent){
                        horizontalMargin = dip(19)
                        topMargin = dip(19)
                    }
                    ankoView({ OSEditText(it, OSEditText.FieldType.confirmPassword) }, theme = 0){
                        confirmPasswordEditText = this
                    }.lparams(matchParent, wrapContent){
                        horizontalMargin = dip(19)
                        topMargin = dip(10)
                        // The extra bottom margin keeps a gap below the confirm field when the
                        // column is scrolled to its end.
                        bottomMargin = dip(19)
                    }
                }.lparams(matchParent, wrapContent)
            }.lparams(matchParent, matchParent){
                // bottomOf(nav) starts the scroll area just under the bar, so the fields never
                // slide beneath it.
                bottomOf(nav)
                alignParentBottom()
                // The 90dp margin reserves room for the button: 52dp height plus 19dp bottom
                // margin is 71dp, which leaves a 19dp gap between the scroll area and the button.
                bottomMargin = dip(90)
            }
        }
    }
}
