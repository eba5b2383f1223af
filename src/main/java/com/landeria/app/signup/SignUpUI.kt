/*
 * Builds the sign-up screen with the Anko DSL and keeps handles to its views so callers can change
 * the screen later. The screen is a navigation bar above a scroll view. The scroll view holds a
 * card form (account fields, gender buttons, age-group and health-condition selectors, referral
 * code), a circular avatar that overlaps the card's top edge with an upload button, and a Done
 * button. createView fills every lateinit property, so it must run before enableDone,
 * showErrorMsg, reduceForAnonymous, showInvalidReferrer or reloadHealthTags. reloadHealthTags
 * turns the ids selected in SignUpViewModel.signupData into removable tags by matching them
 * against OSGlobal.fieldDefinitions. Each tag's close button removes its id and rebuilds the list.
 */
package com.landeria.app.signup

import android.support.v7.widget.CardView
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.landeria.app.R
import com.landeria.app.base.MainApplication
import com.landeria.app.misc.OSGlobal
import com.landeria.app.utils.MZLayout
import com.landeria.app.utils.MarginPosition
import com.landeria.app.utils.actionButton
import com.landeria.app.utils.bold
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.descStyle
import com.landeria.app.utils.gone
import com.landeria.app.utils.labelStyle
import com.landeria.app.utils.margin
import com.landeria.app.utils.noPadding
import com.landeria.app.utils.regular
import com.landeria.app.utils.s
import com.landeria.app.utils.shapeOutlined
import com.landeria.app.utils.show
import com.landeria.app.views.OSButton
import com.landeria.app.views.OSEditText
import com.landeria.app.views.OSNavigationBar

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * The AnkoComponent owner type is Any, so createView uses nothing from its owner beyond the
 * context Anko supplies.
 */
class SignUpUI: AnkoComponent<Any> {

    /**
     * Every lateinit view below is assigned only inside createView. Reading one before createView
     * has run throws UninitializedPropertyAccessException.
     */
    lateinit var rootView : RelativeLayout
    lateinit var errorView: RelativeLayout
    lateinit var accountInfoView: LinearLayout
    lateinit var nav: OSNavigationBar
    lateinit var errorLabel: TextView
    lateinit var cardView: CardView
    lateinit var formView: LinearLayout
    lateinit var avatarImageView: ImageView
    lateinit var uploadAvatarButton: ImageButton
    lateinit var doneButton: Button
    lateinit var displayNameField: OSEditText
    lateinit var emailField: OSEditText
    lateinit var passwordField: OSEditText
    lateinit var maleButton: OSButton
    lateinit var femaleButton: OSButton
    lateinit var unspecificButton: OSButton
    lateinit var ageGroupButton: OSButton
    lateinit var healthButton: OSButton
    lateinit var healthTagsView: LinearLayout
    lateinit var referralCodeTextfield: OSEditText
    lateinit var referralView: LinearLayout
    lateinit var referralErrorLabel: TextView
    lateinit var emailLabel: TextView
    lateinit var displayNameLabel: TextView
    lateinit var passwordLabel: TextView


    /**
     * The value returned is the outermost relativeLayout, taken from the AnkoContext after the
     * whole tree has been built inside apply.
     */
    override fun createView(ui: AnkoContext<Any>): View = ui.apply {
        relativeLayout {
            // Inside this block, a bare rootView would resolve to View's read-only rootView of the
            // layout being built, so the property is qualified with this@SignUpUI.
            this@SignUpUI.rootView = this
            // Lets the root layout itself hold focus in touch mode, so focus can rest on it
            // instead of on the first text field.
            isFocusableInTouchMode = true
            backgroundColor = c(R.color.background)

            // The generated id is what lets the scroll view be placed below(nav) at the end of
            // createView, because RelativeLayout rules refer to ids.
            nav = ankoView({ OSNavigationBar(it) }, theme = 0) {
                id = View.generateViewId()
            }

            scrollView {
                relativeLayout {
                    ankoView({ CardView(it) }, theme = 0) {
                        cardView = this
                        id = View.generateViewId()
                        // dip returns whole pixels as an Int, and CardView's radius takes a Float,
                        // hence the conversion.
                        radius = dip(10).toFloat()
                        elevation = 5f
                        verticalLayout {
                            // formView is kept so reduceForAnonymous can shrink its 80dp top
                            // margin, which otherwise leaves room under the overlapping avatar.
                            formView = verticalLayout {
                                //Account Info (email, password, etc)
                                accountInfoView = verticalLayout {
                                    //Error message
                                    relativeLayout {
                                        // The error row starts hidden. showErrorMsg shows it only
                                        // when given a non-null message.
                                        show = false
                                        errorView = this
                                        // The icon gets a generated id only so the error label can
                                        // be laid out rightOf(warningIcon).
                                        val warningIcon = imageView(R.drawable.icon_warning) {
                                            id = View.generateViewId()
                                        }.lparams(wrapContent, wrapContent) {
                                            topMargin = dip(2)
                                        }
                                        textView {
                                            textColor = c(R.color.warning_red)
                                            textSize = 13.4f
                                            letterSpacing = 0.05f
                                            typeface = regular
                                            errorLabel = this
                                        }.lparams(wrapContent, wrapContent) {
                                            leftMargin = dip(5)
                                            rightOf(warningIcon)
                                        }
                                    }.lparams(wrapContent, wrapContent) {
                                        bottomMargin = dip(15)
                                    }
                                    linearLayout {
                                        textView {
                                            labelStyle()
                                            textColor= c(R.color.inactive_grey)
                                            // Each account label is the resource string followed
                                            // by an asterisk, marking the field as required.
                                            text = String.format("%s*", resources.getString(R.string.username))
                                            displayNameLabel = this
                                        }.lparams(wrapContent, wrapContent) {
                                            // The fixed 90dp width overrides wrapContent, so the
                                            // three fields in the account rows start at the same x
                                            // position.
                                            width = dip(90)
                                        }
                                        ankoView({ OSEditText(it, OSEditText.FieldType.text) }, theme = 0) {
                                            textfield.hint = s(R.string.placeholder_username)
                                            isRequired = true
                                            // Among the three account fields, only the
                                            // display-name field sets isRequired, minLength (6)
                                            // and maxLength (20) here.
                                            minLength = 6
                                            maxLength = 20
                                            displayNameField = this
                                        }
                                    }.lparams(matchParent, wrapContent)

                                    linearLayout {
                                        textView {
                                            labelStyle()
                                            textColor= c(R.color.inactive_grey)
                                            text = String.format("%s*", resources.getString(R.string.email))
                                            emailLabel = this
                                        }.lparams(wrapContent, wrapContent) {
                                            width = dip(90)
                                        }
                                        ankoView({ OSEditText(it, OSEditText.FieldType.email) }, theme = 0) {
                                            emailField = this
                                            textfield.hint = s(R.string.placeholder_email)
                                        }
                                    }.lparams(matchParent, wrapContent) {
                                        topMargin = dip(20)
                                    }

                                    linearLayout {
                                        textView {
                                            labelStyle()
                                            textColor= c(R.color.inactive_grey)
                                            text = String.format("%s*", resources.getString(R.string.password))
                                            passwordLabel = this
                                        }.lparams(wrapContent, wrapContent) {
                                            width = dip(90)
                                        }
                                        ankoView({ OSEditText(it, OSEditText.FieldType.password) }, theme = 0) {
                                            passwordField = this
                                        }
                                    }.lparams(matchParent, wrapContent) {
                                        topMargin = dip(20)
                                        bottomMargin = dip(10)
                                    }
                                }

                                //Personal Info (gender, age, etc)
                                textView {
                                    labelStyle()
                                    typeface = bold
                                    textSize = 15.4f
                                    setText(R.string.personal_information)
                                }

                                textView {
                                    descStyle()
                                    setText(R.string.description_personal_info)
                                }.lparams(wrapContent, wrapContent) {
                                    topMargin = dip(5)
                                }
                                //Gender
                                textView {
                                    labelStyle()
                                    setText(R.string.gender)
                                }.lparams(wrapContent, wrapContent) {
                                    topMargin = dip(15)
                                }

                                relativeLayout {
                                    // The three gender buttons carry tags 1, 2 and 3. These values
                                    // are the only data here that tells the buttons apart.
                                    maleButton = ankoView({ OSButton(it, OSButton.ButtonType.buttonWithIcon) }, theme = 0) {
                                        text = s(R.string.male)
                                        icon = d(R.drawable.icon_purple_male_inactive)
                                        tag = 1
                                    }.lparams(wrapContent, wrapContent) {
                                        width = wrapContent
                                        alignParentLeft()
                                    }

                                    femaleButton = ankoView({ OSButton(it, OSButton.ButtonType.buttonWithIcon) }, theme = 0) {
                                        text = s(R.string.female)
                                        icon = d(R.drawable.icon_purple_female_inactive)
                                        tag = 2
                                    }.lparams(wrapContent, wrapContent) {
                                        width = wrapContent
                                        leftMargin = dip(10)
                                        rightOf(maleButton)
                                    }

                                    unspecificButton = ankoView({ OSButton(it, OSButton.ButtonType.normal) }, theme = 0) {
                                        text = s(R.string.unspecified)
                                        tag = 3
                                    }.lparams(wrapContent, wrapContent) {
                                        leftMargin = dip(10)
                                        rightOf(femaleButton)
                                        // With both rightOf(femaleButton) and alignParentRight,
                                        // this button's left edge follows the female button and
                                        // its right edge follows the parent, so it spans whatever
                                        // width remains.
                                        alignParentRight()
                                    }


                                }.lparams(wrapContent, wrapContent) {
                                    // matchParent width gives alignParentRight on the unspecified
                                    // button the full card width to reach.
                                    width = matchParent
                                    topMargin = dip(4)
                                }

                                //Age Group
                                relativeLayout {
                                    textView {
                                        labelStyle()
                                        setText(R.string.age_group)
                                    }.lparams {
                                        centerVertically()
                                    }

                                    // The age-group button is fixed at 180dp and pinned to the
                                    // right. Its label text is not set here.
                                    ageGroupButton = ankoView({ OSButton(it, OSButton.ButtonType.select) }, theme = 0) {

                                    }.lparams(wrapContent, wrapContent) {
                                        width = dip(180)
                                        alignParentRight()
                                        leftMargin = dip(10)
                                    }
                                }.lparams(wrapContent, wrapContent) {
                                    topMargin = dip(19)
                                }

                                //Health Condition
                                relativeLayout {
                                    textView {
                                        labelStyle()
                                        setText(R.string.health_condition)
                                    }.lparams(wrapContent, wrapContent) {
                                        width = dip(100)
                                        centerVertically()
                                    }

                                    // Both selector buttons use the same 180dp width and right
                                    // alignment, so they line up in a column beside their labels.
                                    healthButton = ankoView({ OSButton(it, OSButton.ButtonType.buttonWithIcon) }, theme = 0) {
                                        text = s(R.string.health_conditions)
                                        icon = d(R.drawable.icon_purple_add_btn_active)
                                    }.lparams(wrapContent, wrapContent) {
                                        width = dip(180)
                                        alignParentRight()
                                        leftMargin = dip(10)
                                    }
                                }.lparams(wrapContent, wrapContent) {
                                    topMargin = dip(19)
                                }

                                // Empty container that reloadHealthTags clears and refills with
                                // one tag per selected health condition.
                                verticalLayout {
                                    healthTagsView = this
                                }

                                //Referral Code
                                verticalLayout {
                                    // referralView wraps the referral heading and field so
                                    // reduceForAnonymous can hide the whole section with one call.
                                    referralView = this
                                    textView {
                                        labelStyle()
                                        typeface = bold
                                        textSize = 15.4f
                                        setText(R.string.referral_code)
                                    }.lparams(wrapContent, wrapContent) {
                                        topMargin = dip(18)
                                    }

                                    ankoView({ OSEditText(it, OSEditText.FieldType.text) }, theme = 0) {
                                        textfield.hint = s(R.string.referral_code_placeholder)
                                        referralCodeTextfield = this
                                    }.lparams(wrapContent, wrapContent) {
                                        topMargin = dip(9)
                                    }

                                }.lparams(matchParent, wrapContent) {
                                    topMargin = dip(6)
                                }

                                textView {
                                    referralErrorLabel = this
                                    // Starts gone, so it takes no space until
                                    // showInvalidReferrer(true) makes it visible.
                                    gone()
                                    textColor = c(R.color.warning_red)
                                    textSize = 13.4f
                                    letterSpacing = 0.05f
                                    typeface = regular
                                    setText(R.string.invalid_referral_code)
                                }

                                // The spacer's 53dp bottom margin leaves empty room at the end of
                                // the form. The Done bar, aligned to the bottom of the same
                                // relative layout and raised by elevation, would otherwise cover
                                // the last fields.
                                val spacer = view()
                                spacer.lparams(wrapContent, wrapContent) {
                                    bottomMargin = dip(53)
                                }

                            }.lparams(wrapContent, wrapContent) {
                                leftMargin = dip(15)
                                rightMargin = dip(15)
                                // Worked layout: the card starts 54dp down, so the form begins at
                                // 54 + 80 = 134dp. The avatar (top margin 20, height 96) ends at
                                // 116dp, so the fields start 18dp below it.
                                topMargin = dip(80)

                            }
                        }
                    }.lparams(matchParent, wrapContent) {
                        // The 54dp top margin places the card's top edge inside the avatar's
                        // 20–116dp band, so the avatar straddles the card.
                        topMargin = dip(54)
                        leftMargin = dip(19)
                        rightMargin = dip(19)
                        bottomMargin = dip(45)
                    }

                    ankoView({ CircleImageView(it) }, theme = 0) {
                        setImageDrawable(d(R.drawable.btn_edit_profile_pic_active))
                        avatarImageView = this
                        // The generated id is needed by the upload button's alignRight and
                        // alignBottom rules.
                        id = View.generateViewId()
                        // Elevation 10 draws the avatar above the card (elevation 5). The upload
                        // button's elevation 11 draws it above the avatar.
                        elevation = 10f
                    }.lparams(dip(96), dip(96)) {
                        topMargin = dip(20)
                        centerHorizontally()
                    }

                    // The button has no background and no padding, so only its drawable shows,
                    // pinned to the avatar's bottom-right corner by the rules below.
                    uploadAvatarButton = imageButton {
                        background = null
                        noPadding()
                        elevation = 11f
                        imageResource = R.drawable.btn_edit_profile_active
                    }.lparams(wrapContent, wrapContent) {
                        bottomPadding = 0
                        alignRight(avatarImageView)
                        alignBottom(avatarImageView)

                    }


                    //Done button
                    relativeLayout {
                        // Elevation 10 keeps the Done bar drawn above the card, which it overlaps
                        // at the bottom.
                        elevation = 10f
                        doneButton = actionButton(R.string.done).lparams(wrapContent, wrapContent) {
                            centerHorizontally()
                            bottomMargin = dip(20)
                        }
                    }.lparams(wrapContent, wrapContent) {
                        width = matchParent
                        // The parent here is the relative layout inside the scroll view, so the
                        // Done bar sits at the end of the content and scrolls with it rather than
                        // staying fixed on screen.
                        alignParentBottom()
                    }
                }.lparams(matchParent, wrapContent)
            }.lparams(matchParent, matchParent) {
                // The scroll view fills the root below the navigation bar, using the id generated
                // for nav.
                below(nav)
            }
        }
    }.view

    /**
     * The background drawable and isEnabled are switched together, so the button never looks
     * active while disabled. Calling it with no argument enables the button.
     */
    fun enableDone(enable: Boolean = true) {
        doneButton.apply {
            val bg = when (enable) {
                true -> d(R.drawable.btn_bg_active_primary)
                false -> d(R.drawable.btn_bg_inactive_primary)
            }
            background = bg
            isEnabled = enable
        }
    }

    /**
     * A non-null message shows the error row with that text. null hides the row but leaves the
     * previous text in the label.
     */
    fun showErrorMsg(msg: String?) {
        msg?.let {
            errorView.show = true
            errorLabel.text = it
        } ?: run {
            errorView.show = false
        }
    }

    /**
     * Hides the account fields, referral section, avatar and upload button for a sign-up without
     * account details.
     */
    fun reduceForAnonymous() {
        accountInfoView.show = false
        referralView.show = false
        avatarImageView.show = false
        uploadAvatarButton.show = false
        referralCodeTextfield.show = false

        //Adjust formview
        formView.margin(MZLayout.dp(15), MarginPosition.TOP)
        cardView.margin(MZLayout.dp(15), MarginPosition.TOP)

    }

    /**
     * Only toggles visibility. The label's text stays the fixed invalid-referral string set in
     * createView.
     */
    fun showInvalidReferrer(show: Boolean) {
        referralErrorLabel.show = show
    }

    /**
     * Rebuilds all tags from scratch on every call. If the selected list or the field definitions
     * are null, the container is left empty. Tags follow the order of the definitions, not the
     * order of selection. Example: with ids [7, 3] selected and definitions ordered 1..10, the tag
     * for 3 comes before the tag for 7.
     */
    fun reloadHealthTags(vm: SignUpViewModel) {
        if(healthTagsView.childCount > 0) {
            // Clearing first means repeated calls, including the one made from each close button,
            // never leave duplicate tags.
            healthTagsView.removeAllViews()
        }
        vm.signupData.health_conditions?.let {selectedHealthCondition ->
            OSGlobal.fieldDefinitions?.health_conditions?.filter {
                // Keeps only the definitions whose id is in the selected list. A selected id with
                // no matching definition produces no tag.
                selectedHealthCondition.contains(it.id)
            }?.toList()?.let {healthConditions ->
                healthConditions.forEach {healthCon ->
                    MainApplication.applicationContext().relativeLayout {
                        relativeLayout {
                            shapeOutlined()
                            val definitionLabel = textView {
                                id = View.generateViewId()
                                text = healthCon.definition
                                textColor = c(R.color.soft_blue)
                                typeface = regular
                                textSize = 13.4f
                                letterSpacing = 0.05f
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                                // A single line, end ellipsis and a 240dp width cap stop a long
                                // definition from pushing the close button out of the tag.
                                maxWidth = MZLayout.dp(240)

                            }.lparams {
                                leftMargin = dip(19)
                                centerVertically()
                            }

                            imageButton {
                                background = null
                                imageResource = R.drawable.icons_purple_close
                            }.lparams(dip(19), dip(19)) {
                                rightMargin = dip(11)
                                leftMargin = dip(4)
                                // The close button sits right of the label, which is why the label
                                // gets a generated id at the top of this block.
                                rightOf(definitionLabel)
                                centerVertically()
                            }.onClick {
                                // The lambda captures this tag's healthCon, so it removes that
                                // condition's id even after other tags have been removed.
                                vm.signupData.health_conditions?.let {selectedCond ->
                                    vm.signupData.health_conditions = ArrayList<Int>(selectedCond).apply {
                                        remove(healthCon.id)
                                    }
                                    // Rebuilding from the updated list drops this tag along with
                                    // all the others, then recreates the remaining ones.
                                    reloadHealthTags(vm)
                                }


                            }
                        }.lparams(wrapContent, dip(42)) {
                            topMargin = dip(14)
                        }
                        lparams(wrapContent, wrapContent)
                    }.apply {
                        healthTagsView.addView(this)
                    }
                }
            }
        }
    }
}
