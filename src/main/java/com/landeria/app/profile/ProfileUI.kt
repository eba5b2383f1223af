/*
 * Builds the profile screen as an Anko view tree and then fills it from the current user.
 * createView must run first: it assigns the lateinit view fields and captures the context that
 * setUserData later uses to build health-condition chips. setUserData reads
 * OSUserManager.currentUser and writes the name, join date, avatar, tier progress, personal
 * details and chips into those views. It then hands the point total to repositionPointTip, which
 * posts its work so the tier track is laid out before it reads view positions and slides the point
 * tip along the bars. forceUpdateProfilePic reloads only the avatar and skips the image cache.
 */
package com.landeria.app.profile

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.bumptech.glide.signature.ObjectKey
import com.github.chuross.library.ExpandableLayout
import com.landeria.app.R
import com.landeria.app.base.MainApplication
import com.landeria.app.misc.OSGlobal
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSUser
import com.landeria.app.utils.GlideApp
import com.landeria.app.utils.MarginPosition
import com.landeria.app.utils.actionButton
import com.landeria.app.utils.bold
import com.landeria.app.utils.bryantMedium
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.formatted
import com.landeria.app.utils.gone
import com.landeria.app.utils.margin
import com.landeria.app.utils.regular
import com.landeria.app.utils.s
import com.landeria.app.utils.getScreenWidth
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.show
import com.landeria.app.utils.getStatusBarHeight
import com.landeria.app.utils.visible
import com.landeria.app.views.OSButton
import com.landeria.app.views.PointTipsView

import java.util.Calendar
import kotlin.math.min

import org.apmem.tools.layouts.FlowLayout
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView

/**
 * The tier thresholds are shared between createView and setUserData. The track shows Advocate from
 * 0, Rising Star from 200, Guru from 500 and Mentor from 1000 points, and the three bar maxima
 * (200, 300, 500) are the gaps between them. When a tier changes, keep those numbers in step with
 * the branches in setUserData and repositionPointTip.
 */
class ProfileUI : AnkoComponent<Context> {

    /**
     * Assigned from the root layout's context inside createView. setUserData uses it to inflate
     * each health-condition chip, so it must not be read before createView has run.
     */
    lateinit var mContext: Context
    /**
     * Both values are in dips: each is passed through dip() when it is applied. Both also feed
     * progressBarWidth when the object is built, so changing them afterwards leaves the bar width
     * as it was first computed.
     */
    var tierViewMargin = 19.toFloat()
    var tierImageViewWidth = 36.toFloat()
    /**
     * Splits the width that is left after a 19 margin on each side and four 36-wide tier icons
     * into three equal bars. For example, a width of 360 gives (360 − 38 − 144) / 3 ≈ 59.3, which
     * is later passed through dip().
     */
    var progressBarWidth = (getScreenWidth() - tierViewMargin * 2 - tierImageViewWidth * 4) / 3

    //NavigationBar
    lateinit var navigationBar: ViewGroup
    lateinit var leftBarButton: ImageButton
    lateinit var titleTextView: TextView
    /**
     * A horizontal row holding the title and then the icon, aligned to the right edge. No listener
     * is attached to it, or to leftBarButton, in this class.
     */
    lateinit var rightBarButtonView: ViewGroup
    lateinit var rightBarButtonImage: ImageView
    lateinit var rightBarButtonTitle: TextView
    lateinit var scrollView: ScrollView

    //Header View
    lateinit var headerView: ViewGroup
    lateinit var avatarImageView: ImageView
    lateinit var tierImageView: ImageView
    lateinit var userNameTextView: TextView
    lateinit var memberSinceTextView: TextView
    lateinit var advocateWrapper: ViewGroup
    lateinit var advocateTextView: TextView
    lateinit var advocateImageView: ImageView
    lateinit var advocateProgressBar: ProgressBar
    lateinit var risingStarWrapper: ViewGroup
    lateinit var risingStarTextView: TextView
    lateinit var risingStarImageView: ImageView
    lateinit var risingStarProgressBar: ProgressBar
    lateinit var guruWrapper: ViewGroup
    lateinit var guruTextView: TextView
    lateinit var guruImageView: ImageView
    lateinit var guruProgressBar: ProgressBar
    lateinit var mentorWrapper: ViewGroup
    lateinit var mentorTextView: TextView
    lateinit var mentorImageView: ImageView
    lateinit var tierView: ViewGroup

    //Point Tip View
    lateinit var pointTips: PointTipsView

    //Content View
    lateinit var contentView: ViewGroup
    lateinit var historyButton: OSButton
    lateinit var personalInfoTextView: TextView
    lateinit var genderTitleTextView: TextView
    lateinit var genderTextView: TextView
    lateinit var ageGroupTitleTextView: TextView
    lateinit var ageGroupTextView: TextView
    lateinit var healthConditionsTitleTextView: TextView
    lateinit var healthConditionsArrowImageView: ImageView
    lateinit var healthConditionsBarView: RelativeLayout
    lateinit var expandableView: ExpandableLayout
    lateinit var contentFlowLayout: FlowLayout
    lateinit var referredByTitleTextView: TextView
    lateinit var referredByTextView: TextView
    lateinit var createAccountButton: Button

    /**
     * Builds and returns the root RelativeLayout. The navigation bar is added first and the scroll
     * view is pinned beneath it, and every view reference that setUserData needs is assigned along
     * the way.
     */
    override fun createView(ui: AnkoContext<Context>) = with(ui) {

        relativeLayout {

            // Captured here because the Anko block is the first place a real context exists;
            // setUserData reuses it later to build chips.
            mContext = context

            // Navigation Bar
            navigationBar = (relativeLayout {
                // The generated id lets the scroll view's bottomOf(navigationBar) rule resolve,
                // because relative layout rules find siblings by id.
                id = View.generateViewId()
                background = d(R.drawable._shape_gradient_navbar)

                relativeLayout {

                    // left bar button
                    leftBarButton = imageButton {
                        // Clearing the background drops the platform button frame, so only the
                        // settings icon shows.
                        background = null
                        setImageResource(R.drawable.btn_white_settings)
                    }.lparams(wrapContent, matchParent) {
                        leftMargin = dip(8)
                        centerVertically()
                    }

                    // title
                    titleTextView = textView(R.string.my_profile) {
                        typeface = bryantMedium
                        textColor = Color.WHITE
                        textSize = 18f
                    }.lparams(wrapContent, wrapContent) {
                        centerInParent()
                    }

                    // right bar button
                    rightBarButtonView = linearLayout {

                        // Added before the icon, so the label sits to the icon's left inside the
                        // horizontal row. The 2-dip top margin shifts the text slightly downward.
                        rightBarButtonTitle = textView(R.string.edit) {
                            typeface = regular
                            textColor = Color.WHITE
                            letterSpacing = 0.05f
                            textSize = 14f
                            gravity = Gravity.CENTER
                        }.lparams(wrapContent, matchParent) {
                            topMargin = dip(2)
                            rightMargin = dip(5)
                        }

                        rightBarButtonImage = imageView(R.drawable.icon_white_edit) {
                        }.lparams(wrapContent, matchParent) {

                        }

                    }.lparams(wrapContent, matchParent) {
                        // Right-aligned 19 dips from the edge, which matches the 19-dip side
                        // margin used for the tier track and the content rows.
                        alignParentRight()
                        rightMargin = dip(19)
                        centerVertically()
                    }

                }.lparams(matchParent, dip(42)) {
                    // The 42-dip inner bar is offset by the status bar height. The gradient outer
                    // layout is therefore taller by that amount, and the bar's buttons and title
                    // start below the status-bar area.
                    topMargin = getStatusBarHeight()
                }

            }).lparams(matchParent, wrapContent)


            // Everything below the navigation bar scrolls as one column: the gradient header comes
            // first, then the content list.
            scrollView = (scrollView {

                verticalLayout {

                    headerView = (relativeLayout {
                        // Uses the same gradient drawable as the navigation bar, so the header
                        // continues the bar's background.
                        background = resources.getDrawable(R.drawable._shape_gradient_navbar)

                        //edit profile active (icon)
                        avatarImageView = imageView {
                            setImageDrawable(d(R.drawable.btn_edit_profile_pic_active))
                            // The id lets the tier badge (sameBottom, sameRight) and the user name
                            // (bottomOf) position themselves against the avatar.
                            id = View.generateViewId()
                        }.lparams(dip(95), dip(95)) {
                            topMargin = dip(10)
                            centerHorizontally()
                        }

                        //member tier icon (badge)
                        tierImageView = imageView(R.drawable.icon_member_tier_pink) {

                        }.lparams(dip(36), dip(36)) {
                            // sameBottom and sameRight pin the 36-dip badge to the avatar's
                            // lower-right corner. The negative right margin pushes it 9 dips past
                            // the avatar's right edge.
                            rightMargin = dip(-9)
                            sameBottom(avatarImageView)
                            sameRight(avatarImageView)
                        }

                        //user name
                        userNameTextView = textView {
                            typeface = bold
                            textColor = Color.WHITE
                            textSize = 17f
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            // Referenced by both the member-since line and tierView through
                            // bottomOf.
                            id = View.generateViewId()
                        }.lparams(matchParent, wrapContent) {
                            topMargin = dip(13)
                            bottomOf(avatarImageView)
                        }

                        //member since
                        memberSinceTextView = textView {
                            typeface = regular
                            textColor = Color.WHITE
                            textSize = 11.5f
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            id = View.generateViewId()
                        }.lparams(matchParent, wrapContent) {
                            topMargin = dip(9)
                            bottomOf(userNameTextView)
                        }

                        //tier view
                        tierView = relativeLayout {
                            // Lets children draw outside their bounds. Each tier label is wider
                            // than its wrapper and hangs over its edges, and would be clipped
                            // without this setting.
                            clipChildren = false
                            id = View.generateViewId()

                            //point target view
                            advocateWrapper = (verticalLayout {
                                id = View.generateViewId()
                                clipChildren = false

                                advocateTextView = textView(R.string.advocate) {
                                    typeface = regular
                                    textSize = 11.5f
                                    textColor = Color.WHITE
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                }.lparams(dip(tierImageViewWidth) * 2, dip(20)) {
                                    leftMargin = -dip(tierImageViewWidth / 2)
                                }


                                advocateImageView = imageView(R.drawable.icon_member_tier_pink) {
                                }.lparams(dip(tierImageViewWidth), dip(tierImageViewWidth)) {

                                }

                            }).lparams(dip(tierImageViewWidth), wrapContent) {
                                // The wrapper is only one icon wide. Only this first wrapper
                                // carries the 19-dip left margin; every later element is chained
                                // with rightOf, so the row reads icon, bar, icon, bar, icon, bar,
                                // icon.
                                leftMargin = dip(tierViewMargin)
                            }

                            // point progress bar (advocate)
                            advocateProgressBar = (horizontalProgressBar {
                                // Advocate spans 0 to 200 points. setUserData writes the raw
                                // total, capped at this maximum.
                                max = 200
                                progressTintList = ColorStateList.valueOf(c(R.color.macaroni_and_cheese))
                                // Doubles the drawn thickness without changing the measured
                                // height, so the rightOf chain and the top margins are unaffected.
                                scaleY = 2f
                                id = View.generateViewId()
                            }).lparams(dip(progressBarWidth), wrapContent) {
                                rightOf(advocateWrapper)
                                // Pushes the bar down past the 20-dip label row, toward the icon
                                // row.
                                topMargin = dip(31)
                            }

                            //point target view
                            risingStarWrapper = (verticalLayout {
                                id = View.generateViewId()
                                clipChildren = false

                                risingStarTextView = textView(R.string.rising_star) {
                                    // Half opacity marks a tier that has not been reached.
                                    // setUserData sets the text and icon to full opacity once the
                                    // total reaches 200.
                                    alpha = 0.5f
                                    typeface = regular
                                    textSize = 11.5f
                                    textColor = Color.WHITE
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                }.lparams(dip(tierImageViewWidth) * 2, dip(20)) {
                                    leftMargin = -dip(tierImageViewWidth / 2)
                                }

                                risingStarImageView = imageView(R.drawable.icon_member_tier_purple) {
                                    alpha = 0.5f
                                }.lparams(dip(tierImageViewWidth), dip(tierImageViewWidth)) {

                                }

                            }).lparams(dip(tierImageViewWidth), wrapContent) {
                                // Chained after the Advocate bar, so its position depends on
                                // progressBarWidth.
                                rightOf(advocateProgressBar)
                            }

                            // point progress bar (rising star)
                            risingStarProgressBar = (horizontalProgressBar {
                                // Covers the 300 points between the Rising Star threshold (200)
                                // and Guru (500). setUserData writes total − 200 here.
                                max = 300
                                progressTintList = ColorStateList.valueOf(c(R.color.macaroni_and_cheese))
                                scaleY = 2f
                                id = View.generateViewId()
                            }).lparams(dip(progressBarWidth), wrapContent) {
                                rightOf(risingStarWrapper)
                                topMargin = dip(31)
                            }

                            //point target view
                            guruWrapper = (verticalLayout {
                                id = View.generateViewId()
                                clipChildren = false

                                guruTextView = textView(R.string.guru) {
                                    // Stays at half opacity until the total reaches 500.
                                    alpha = 0.5f
                                    typeface = regular
                                    textSize = 11.5f
                                    textColor = Color.WHITE
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                }.lparams(dip(tierImageViewWidth) * 2, dip(20)) {
                                    leftMargin = -dip(tierImageViewWidth / 2)
                                }

                                guruImageView = imageView(R.drawable.icon_member_tier_blue) {
                                    alpha = 0.5f
                                }.lparams(dip(tierImageViewWidth), dip(tierImageViewWidth)) {
                                }
                            }).lparams(dip(tierImageViewWidth), wrapContent) {
                                rightOf(risingStarProgressBar)
                            }

                            // point progress bar (guru)
                            guruProgressBar = (horizontalProgressBar {
                                progress = 0
                                // Covers the 500 points from Guru (500) to Mentor (1000). Progress
                                // starts at 0, and setUserData writes total − 500 here.
                                max = 500
                                progressTintList = ColorStateList.valueOf(c(R.color.macaroni_and_cheese))
                                scaleY = 2f
                                id = View.generateViewId()
                            }).lparams(dip(progressBarWidth), wrapContent) {
                                rightOf(guruWrapper)
                                topMargin = dip(31)
                            }

                            //point target view
                            mentorWrapper = (verticalLayout {
                                id = View.generateViewId()
                                clipChildren = false

                                mentorTextView = textView(R.string.mentor) {
                                    // Stays at half opacity until the total reaches 1000.
                                    alpha = 0.5f
                                    typeface = regular
                                    textSize = 11.5f
                                    textColor = Color.WHITE
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                }.lparams(dip(tierImageViewWidth) * 2, dip(20)) {
                                    leftMargin = -dip(tierImageViewWidth / 2)
                                }

                                mentorImageView = imageView(R.drawable.icon_member_tier_green) {
                                    alpha = 0.5f
                                }.lparams(dip(tierImageViewWidth), dip(tierImageViewWidth)) {

                                }
                            }).lparams(dip(tierImageViewWidth), wrapContent) {
                                // This is the last element of the chain, and no bar follows the
                                // Mentor icon.
                                rightOf(guruProgressBar)
                            }

                        }.lparams(matchParent, wrapContent) {
                            // Positioned relative to the user name, not the member-since line. The
                            // 42-dip gap is what leaves room for the member-since text between
                            // them.
                            topMargin = dip(42)
                            bottomOf(userNameTextView)
                        }

                        //point tips
                        pointTips = (ankoView({ PointTipsView(it) }, theme = 0) {
                            // Kept invisible until repositionPointTip has measured the layout and
                            // moved the tip to its x position; that method then makes it opaque.
                            alpha = 0f
                        }).lparams(wrapContent, wrapContent) {
                            topMargin = dip(2)
                            // Sits under the tier track. Its horizontal position is set later, as
                            // a left margin, by repositionPointTip.
                            bottomOf(tierView)
                            bottomMargin = dip(15)
                        }

                    }.lparams(matchParent, wrapContent))

                    contentView = (verticalLayout {

                        //history button
                        historyButton = (ankoView({ OSButton(it, OSButton.ButtonType.buttonWithIconBig) }, theme = 0) {
                            // This button also serves as the target of repositionPointTip's post
                            // call, which queues the tip measurement until after layout.
                            text = context.s(R.string.view_point_history)
                            icon = d(R.drawable.btn_white_history)
                            background = d(R.drawable._shape_filled_gradient_button)
                            titleView.textColor = Color.WHITE
                            titleView.typeface = semiBold
                            titleView.textSize = 15f
                            titleView.letterSpacing = 0.08f

                        }.lparams(matchParent, dip(52)) {
                            horizontalMargin = dip(19)
                            topMargin = dip(19)
                        })

                        //personal information
                        personalInfoTextView = textView(R.string.personal_information) {
                            typeface = bold
                            textColor = c(R.color.black_26)
                            textSize = 15f
                            letterSpacing = 0.025f
                        }.lparams(wrapContent, wrapContent) {
                            horizontalMargin = dip(19)
                            topMargin = dip(19)
                        }

                        relativeLayout {

                            //Gender
                            genderTitleTextView = textView(R.string.gender) {
                                typeface = semiBold
                                textColor = c(R.color.black_26)
                                textSize = 13f
                                letterSpacing = 0.025f
                                id = View.generateViewId()
                            }.lparams(wrapContent, wrapContent) {
                                // A fixed 135-dip title column, shared by the Gender, Age Group
                                // and Referred By rows so that their values line up.
                                width = dip(135)
                                centerVertically()
                            }

                            // Placeholder text. setUserData replaces it whenever a current user
                            // exists, falling back to an unspecified label.
                            genderTextView = textView(R.string.unselected) {
                                typeface = regular
                                textColor = c(R.color.black_26)
                                textSize = 13f
                                letterSpacing = 0.025f
                            }.lparams(wrapContent, wrapContent) {
                                // Combined with rightOf, matchParent lets the value take whatever
                                // width remains after the title column.
                                width = matchParent
                                centerVertically()
                                rightOf(genderTitleTextView)
                            }

                        }.lparams(matchParent, dip(31)) {
                            horizontalMargin = dip(19)
                            topMargin = dip(7)
                        }


                        relativeLayout {

                            //Age Group
                            ageGroupTitleTextView = textView(R.string.age_group) {
                                typeface = semiBold
                                textColor = c(R.color.black_26)
                                textSize = 13f
                                letterSpacing = 0.025f
                                id = View.generateViewId()
                            }.lparams(wrapContent, wrapContent) {
                                width = dip(135)
                                centerVertically()
                            }

                            ageGroupTextView = textView(R.string.unselected) {
                                typeface = regular
                                textColor = c(R.color.black_26)
                                textSize = 13f
                                letterSpacing = 0.025f
                            }.lparams(wrapContent, wrapContent) {
                                width = matchParent
                                centerVertically()
                                rightOf(ageGroupTitleTextView)
                            }

                        }.lparams(matchParent, dip(31)) {
                            // Unlike the gender row, this row has no top margin, so the two rows
                            // stack directly.
                            horizontalMargin = dip(19)
                        }

                        //Health Conditions
                        healthConditionsBarView = (relativeLayout {
                            // Header row that sits above expandableView. Nothing in this class
                            // attaches a listener to it or opens the section.
                            id = View.generateViewId()

                            // health conditions
                            healthConditionsTitleTextView = textView(R.string.health_conditions) {
                                textSize = 13f
                                typeface = semiBold
                                textColor = c(R.color.black_26)
                                letterSpacing = 0.025f
                            }.lparams(wrapContent, wrapContent) {
                                centerVertically()
                            }

                            // Arrow pinned to the right edge of the header row and vertically
                            // centred in it.
                            healthConditionsArrowImageView = imageView(R.drawable.icon_arrow_down) {

                            }.lparams(wrapContent, wrapContent) {
                                alignParentRight()
                                centerVertically()
                            }

                        }.lparams(matchParent, dip(30)) {
                            horizontalMargin = dip(19)
                            topMargin = dip(2)
                        })

                        // Collapsible container for the health-condition chips. Its open or closed
                        // state is not changed in this class.
                        expandableView = ankoView({ ExpandableLayout(it) }, theme = 0) {

                            relativeLayout {

                                // setUserData clears this layout and refills it with one chip per
                                // matching condition. FlowLayout wraps the chips onto new lines as
                                // they fill the width.
                                contentFlowLayout = ankoView({ FlowLayout(it) }, theme = 0) {

                                }.lparams(wrapContent, wrapContent) {
                                    width = matchParent
                                    horizontalMargin = dip(19)
                                }
                            }
                        }.lparams(matchParent, wrapContent)

                        relativeLayout {
                            //Referred By
                            referredByTitleTextView = textView(R.string.referred_by) {
                                textSize = 13f
                                typeface = semiBold
                                textColor = c(R.color.black_26)
                                letterSpacing = 0.025f
                                id = View.generateViewId()
                            }.lparams(wrapContent, wrapContent) {
                                width = dip(135)
                                centerVertically()
                            }

                            // Grey placeholder that remains unless the user has a referrer.
                            referredByTextView = textView(R.string.na) {
                                typeface = regular
                                textColor = c(R.color.grey_b4)
                                textSize = 13f
                                letterSpacing = 0.025f
                            }.lparams(wrapContent, wrapContent) {
                                width = matchParent
                                centerVertically()
                                rightOf(referredByTitleTextView)
                            }

                        }.lparams(matchParent, dip(31)) {
                            horizontalMargin = dip(19)
                            topMargin = dip(2)
                            bottomMargin = dip(15)
                        }

                        // Hidden when the view is built. setUserData shows it only for guest users
                        // (login_type 4) and hides it for everyone else.
                        createAccountButton = actionButton(R.string.create_account).apply {
                            show = false
                            textColor = Color.WHITE
                            typeface = semiBold
                            textSize = 15f
                            letterSpacing = 0.08f
                            isAllCaps = false

                        }.lparams(matchParent, dip(52)) {
                            horizontalMargin = dip(19)
                            bottomMargin = dip(19)
                        }

                    }.lparams(matchParent, wrapContent))

                }.lparams(matchParent, wrapContent)
            }).lparams(matchParent, matchParent) {
                // Resolves through the id generated for navigationBar, so the scroll view starts
                // right below the bar.
                bottomOf(navigationBar)
            }

        }
    }

    /**
     * Copies the current user into the views that createView built, so it must run after
     * createView; when there is no current user it changes nothing. Each section is written only
     * when its source value is present, except gender, which falls back to an unspecified label.
     * Tier progress and opacity are only ever raised here, never reset. The method ends by
     * scrolling back to the top.
     */
    fun setUserData() {
        OSUserManager.currentUser?.let { user ->

            if (user.login_type == 4) {
                // Guest User
                createAccountButton.visible()
                // Guest branch (login_type 4): fixed anonymous texts replace the name and the join
                // date, and the create-account button is shown.
                userNameTextView.text = userNameTextView.getContext().getString(R.string.anonymous)
                memberSinceTextView.text = memberSinceTextView.getContext().s(R.string.description_anonymous_user)

            } else {
                createAccountButton.gone()

                //userName
                userNameTextView.text = user.display_name

                //Member Since
                val calendar = Calendar.getInstance()
                // created_time is treated as seconds and scaled to milliseconds, so 1,600,000,000
                // becomes 1,600,000,000,000. A null value becomes time 0.
                calendar.timeInMillis = (user.created_time?.toLong() ?: 0) * 1000L
                // The localized template must contain the literal {date} token. The formatted date
                // replaces that token, using the app-wide format from OSGlobal.
                memberSinceTextView.text = memberSinceTextView.context.s(R.string.member_since).replace("{date}", calendar.time.formatted(OSGlobal.globalDateFormat()))
            }

            // Only a non-empty URL starts a load. Otherwise the avatar keeps whatever image it
            // already shows.
            if (user.photo_url != null && user.photo_url!!.isNotEmpty()) {
                // Loads through the application context and crops the image to a circle. The
                // edit-picture drawable shows until the image arrives.
                GlideApp.with(MainApplication.applicationContext()).load(user.photo_url).circleCrop().placeholder(R.drawable.btn_edit_profile_pic_active).into(avatarImageView)
            }

            // The points total drives both the tier track and the tip. When total_user_points is
            // null, the whole block is skipped and the tip stays invisible.
            user.total_user_points?.let { totalPoints ->
                run {
                    // Advocate
                    if (totalPoints > 0) {
                        // Capped at 200, so any total of 200 or more fills the Advocate bar. At 0
                        // or below nothing is written, and the bar keeps its current value.
                        advocateProgressBar.progress = min(totalPoints, advocateProgressBar.max)
                    }

                    // Rising Star
                    if (totalPoints >= 200) {
                        // Worked example: 350 points fill Advocate (min(350, 200) = 200) and give
                        // Rising Star 150 of 300. Guru is left untouched, and the Rising Star
                        // label and icon become opaque.
                        risingStarProgressBar.progress = min(totalPoints - 200, risingStarProgressBar.max)
                        risingStarTextView.alpha = 1f
                        risingStarImageView.alpha = 1f
                    }

                    // Guru
                    if (totalPoints >= 500) {
                        // Offset from the Guru threshold and capped at 500, so 1200 points give
                        // min(700, 500) = 500, a full bar.
                        guruProgressBar.progress = min(totalPoints - 500, guruProgressBar.max)
                        guruWrapper.alpha = 1f
                        guruTextView.alpha = 1f
                        guruImageView.alpha = 1f
                    }

                    //Mentor
                    if (totalPoints >= 1000) {
                        // Mentor has no bar, so reaching 1000 only makes its label and icon
                        // opaque.
                        mentorTextView.alpha = 1f
                        mentorImageView.alpha = 1f
                    }

                    // The tip shows the raw total followed by " PT", for example "350 PT".
                    pointTips.pointTextView.text = "$totalPoints PT"
                    // Converted to Double so the fraction arithmetic in repositionPointTip is
                    // floating-point rather than integer division.
                    repositionPointTip(totalPoints.toDouble())
                }
            }

            //Gender
            genderTextView.text = when (user.gender) {
                // Any other value, including null, shows the unspecified label.
                OSUser.Gender.M -> genderTextView.s(R.string.male)
                OSUser.Gender.F -> genderTextView.s(R.string.female)
                else -> genderTextView.s(R.string.unspecified)
            }

            // Looks up the user's age group id among OSGlobal's field definitions and shows the
            // text of the first match. If there is no match, or no definitions, the label keeps
            // its previous text.
            OSGlobal.fieldDefinitions?.age_groups?.filter {
                return@filter user.age_group != null && user.age_group == it.id
            }?.let {
                if (it.isNotEmpty()) {
                    ageGroupTextView.text = it.first().definition
                }
            }

            // Written only when a referrer is present; otherwise the placeholder or the previous
            // text stays.
            user.referrer?.let {
                referredByTextView.text = it

            }

            // Chips are rebuilt only when the user has a list. The flow layout is cleared first so
            // that repeated calls do not stack chips, and is then filled in the order of the
            // global definitions, not the user's list. Ids with no matching definition produce no
            // chip.
            user.health_conditions?.let { healthCondition ->
                contentFlowLayout.removeAllViews()
                OSGlobal.fieldDefinitions?.health_conditions?.filter {
                    return@filter healthCondition.contains(it.id)
                }?.toList()?.let {
                    // mContext.UI inflates each chip as its own small tree: an outer wrapper
                    // around a 42-dip outlined box. The wrapper's root view is what gets added to
                    // the flow layout.
                    it.forEachIndexed { _, definition ->

                        mContext.UI {
                            //layout config
                            relativeLayout {
                                relativeLayout {
                                    background = d(R.drawable._shape_outlined_button)

                                    //text view
                                    textView(definition.definition) {
                                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                                        textSize = 14f
                                        typeface = regular
                                        textColor = c(R.color.soft_blue)
                                    }.lparams(wrapContent, wrapContent) {
                                        centerInParent()
                                        horizontalMargin = dip(12)
                                    }
                                }.lparams(wrapContent, dip(42)) {
                                    // The right and top margins space the chips apart horizontally
                                    // and between wrapped lines.
                                    rightMargin = dip(5)
                                    topMargin = dip(10)
                                }
                            }
                        }.let { view ->
                            contentFlowLayout.addView(view.view)
                        }
                    }
                }
            }

            // Resets the scroll position so that a refreshed profile opens at the header.
            scrollView.scrollTo(0, 0)
        }
    }

    /**
     * Reloads the current user's avatar with a signature built from the current time. Each call
     * therefore gets a new cache key, and Glide fetches the image again instead of reusing its
     * cached result for the same URL.
     */
    fun forceUpdateProfilePic() {
        OSUserManager.currentUser?.let { user ->
            GlideApp.with(MainApplication.applicationContext()).load(user.photo_url).circleCrop().signature(ObjectKey(System.currentTimeMillis())).placeholder(R.drawable.btn_edit_profile_pic_active).into(avatarImageView)
        }
    }

    /**
     * Moves the point tip so that its centre sits at the total's position along the tier track.
     * The work is posted to historyButton's queue so it runs after the pending layout pass, when
     * the bars, wrappers and tip have real x and width values. The x values come from tierView's
     * children while the tip lives in headerView; they match because tierView fills headerView's
     * width from its left edge.
     */
    private fun repositionPointTip(point: Double) {
        historyButton.post {

            var px: Number = 0.0
            // Half the tip's width, using integer division. Subtracting it centres the tip on the
            // computed point instead of starting the tip there.
            val central = pointTips.width / 2

            if (point < 200) {
                // The bracket reduces to the bar's width, so this is bar x − half the tip + width
                // × fraction. Example: a bar at x 150 with width 200, a tip 80 wide and 100 points
                // gives 150 − 40 + 200 × 0.5 = 210.
                px = advocateProgressBar.x - central + (advocateProgressBar.x + advocateProgressBar.width - advocateProgressBar.x) * (point / 200)
            } else if (point == 200.0) {
                // An exact threshold snaps to the centre of that tier's icon wrapper rather than
                // to the end of a bar.
                px = risingStarWrapper.x - central + risingStarWrapper.width / 2
            } else if (point < 500) {
                // Fraction of the 300-point Rising Star span. For example, 350 points give (350 −
                // 200) / 300 = 0.5, the bar's midpoint.
                px = risingStarProgressBar.x - central + (risingStarProgressBar.x + risingStarProgressBar.width - risingStarProgressBar.x) * ((point - 200) / (500 - 200))
            } else if (point == 500.0) {
                px = guruWrapper.x - central + guruWrapper.width / 2
            } else if (point < 1000) {
                // Fraction of the 500-point Guru span. For example, 750 points give (750 − 500) /
                // 500 = 0.5.
                px = guruProgressBar.x - central + (guruProgressBar.x + guruProgressBar.width - guruProgressBar.x) * ((point - 500) / (1000 - 500))
            } else if (point >= 1000) {
                // From 1000 points up, the tip stays centred on the Mentor icon, because no bar
                // follows it.
                px = mentorWrapper.x - central + mentorWrapper.width / 2
            }

            // Applied as a left margin through the margin helper, with the double truncated to
            // whole pixels. The tip is then made visible.
            pointTips.margin(px.toInt(), MarginPosition.LEFT)
            pointTips.alpha = 1f
        }

    }
}
