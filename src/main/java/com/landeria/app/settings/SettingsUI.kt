/*
 * Builds the settings screen in code with the Anko layout DSL and keeps references to its views in
 * public fields. The root relative layout holds a navigation bar at the top and a scroll view
 * placed below it. Inside the scroll view, a vertical column holds two groups of setting rows,
 * each under a small caps header; the logout row comes last. Every field is lateinit and is only
 * assigned inside createView, so reading one before createView has run throws
 * UninitializedPropertyAccessException.
 */
package com.landeria.app.settings

import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.utils.c
import com.landeria.app.utils.s
import com.landeria.app.utils.gone
import com.landeria.app.utils.semiBold
import com.landeria.app.views.OSNavigationBar
import com.landeria.app.views.OSSettingItem
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomOf
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class SettingsUI : AnkoComponent<BaseActivity> {

    /**
     * Holds the bar whose generated id the scroll view is positioned against.
     */
    lateinit var nav: OSNavigationBar
    private lateinit var settingsSubtitleTextView: TextView
    lateinit var itemPushNotification: OSSettingItem
    lateinit var itemChangeLanguage: OSSettingItem
    lateinit var itemChangePassword: OSSettingItem
    private lateinit var informationSubtitleTextView: TextView
    lateinit var versionTextView: TextView
    lateinit var itemAbout: OSSettingItem
    lateinit var itemTutorial: OSSettingItem
    lateinit var itemContactUs: OSSettingItem
    lateinit var itemMethodologies: OSSettingItem
    lateinit var itemTerms: OSSettingItem
    lateinit var itemPolicy: OSSettingItem
    lateinit var itemLogout: OSSettingItem

    /**
     * Kept so other code can reach the scrolling container, such as to change its scroll position.
     */
    lateinit var scrollView: ScrollView

    override fun createView(ui: AnkoContext<BaseActivity>): View {
        with(ui) {
            relativeLayout {
                backgroundColor = c(R.color.background)
                // Passing theme 0 builds the bar with the surrounding context and no theme
                // wrapper.
                nav = ankoView(::OSNavigationBar, theme = 0) {
                    // RelativeLayout rules refer to siblings by id. Without a real id here,
                    // bottomOf(nav) below would point at an unset id, and the scroll view would
                    // start at the top and cover the bar.
                    id = View.generateViewId()
                }.apply { title = s(R.string.setting) }

                scrollView = scrollView {
                    backgroundColor = c(R.color.pale_grey)
                    verticalLayout {

                        // The two headers and the version label repeat the same style lines, so a
                        // change to the header look has to be made in all three places.
                        settingsSubtitleTextView = textView {
                            typeface = semiBold
                            letterSpacing = 0.015f
                            isAllCaps = true
                            textColor = c(R.color.grey_b4)
                            textSize = 13f
                            setText(R.string.setting)
                        }.lparams(wrapContent, wrapContent) {
                            topMargin = dip(14)
                            leftMargin = dip(19)
                        }

                        // Push notification item is built but kept hidden
                        itemPushNotification = ankoView({ OSSettingItem(it, OSSettingItem.ItemType.switch_) }, theme = 0) {
                            title = s(R.string.setting_push_notification)
                            gone()
                        }.lparams(wrapContent, wrapContent) {
                            // This 5dp gap separates the first header from the rows below it;
                            // itemAbout repeats it for the second group.
                            topMargin = dip(5)
                        }

                        // This row has no lparams call, so it takes the vertical LinearLayout
                        // defaults: full width, wrapped height and no margins.
                        itemChangeLanguage = ankoView({ OSSettingItem(it, OSSettingItem.ItemType.normal) }, theme = 0) { title = s(R.string.setting_language) }

                        itemChangePassword = ankoView({ OSSettingItem(it, OSSettingItem.ItemType.normal) }, theme = 0) {
                            title = s(R.string.setting_change_password)
                            // lastItem = true is set on the final item of each group: change
                            // password, policy and logout.
                            lastItem = true
                        }

                        // The nested relative layout puts the information header on the left and
                        // the version label on the right of one row.
                        relativeLayout {
                            informationSubtitleTextView = textView {
                                typeface = semiBold
                                letterSpacing = 0.015f
                                isAllCaps = true
                                textColor = c(R.color.grey_b4)
                                textSize = 13f
                                setText(R.string.setting_information)
                            }.lparams(wrapContent, wrapContent) {
                                topMargin = dip(14)
                                leftMargin = dip(19)
                                alignParentLeft()
                            }

                            versionTextView = textView {
                                typeface = semiBold
                                letterSpacing = 0.015f
                                isAllCaps = true
                                textColor = c(R.color.grey_b4)
                                textSize = 13f
                                // The version shown is this fixed literal. Because versionTextView
                                // is public, other code can replace the text after the view is
                                // built.
                                text = "1.1.1"
                            }.lparams(wrapContent, wrapContent) {
                                topMargin = dip(14)
                                rightMargin = dip(19)
                                alignParentRight()
                            }
                        }

                        // This row repeats the 5dp top margin that follows the first header, so
                        // both groups start the same distance below their headers.
                        itemAbout = ankoView({ OSSettingItem(it, OSSettingItem.ItemType.normal) }, theme = 0) { title = s(R.string.setting_about_us) }
                                .lparams(wrapContent, wrapContent) {
                                    topMargin = dip(5)
                                }

                        itemTutorial = ankoView({ OSSettingItem(it, OSSettingItem.ItemType.normal) }, theme = 0) { title = s(R.string.setting_tutorial) }

                        itemContactUs = ankoView({ OSSettingItem(it, OSSettingItem.ItemType.normal) }, theme = 0) { title = s(R.string.setting_contact_us) }

                        itemMethodologies = ankoView({ OSSettingItem(it, OSSettingItem.ItemType.normal) }, theme = 0) { title = s(R.string.methodologies) }

                        itemTerms = ankoView({ OSSettingItem(it, OSSettingItem.ItemType.normal) }, theme = 0) { title = s(R.string.setting_tnc) }

                        itemPolicy = ankoView({ OSSettingItem(it, OSSettingItem.ItemType.normal) }, theme = 0) {
                            title = s(R.string.setting_dp_pp)
                            lastItem = true
                        }

                        // Logout uses ItemType.none. Its red, all-caps look is set on titleView
                        // directly rather than through the row's own properties.
                        itemLogout = ankoView({ OSSettingItem(it, OSSettingItem.ItemType.none) }, theme = 0) {
                            title = s(R.string.setting_logout)
                            titleView.isAllCaps = true
                            titleView.textColor = c(R.color.warning_red)
                            titleView.letterSpacing = 0.025f
                            lastItem = true
                        }.lparams(wrapContent, wrapContent) {
                            // The 21dp top margin separates logout from the policy row. The 43dp
                            // bottom margin leaves room after the last row when scrolled to the
                            // end.
                            topMargin = dip(21)
                            bottomMargin = dip(43)
                        }
                    }.lparams(matchParent, wrapContent)
                }.lparams(matchParent, matchParent) {
                    // Places the scroll view below the bar using the id generated earlier, so the
                    // bar stays fixed while the rows scroll.
                    bottomOf(nav)
                }
            }
        }
        // ui.view is the root relative layout built above, returned for the activity to use as its
        // content.
        return ui.view
    }
}
