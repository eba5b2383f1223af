/*
 * Shows the settings screen and routes its actions: rows that open other screens or web pages,
 * logout, and a push-notification switch. setupUI builds SettingsUI and wires each row.
 * viewDidLoad then adjusts rows for the user's login_type and loads the push setting through the
 * view model. Results from the view model come back through the pushResponse observer and through
 * callbacks. setSwitch and the settingSwitch flag keep those callbacks from sending a new toggle
 * request.
 */
package com.landeria.app.settings

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.google.firebase.iid.FirebaseInstanceId
import com.landeria.app.R
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.landing.LandingActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.misc.OSUserManager
import com.landeria.app.settings.password.ChangePasswordActivity
import com.landeria.app.tutorial.TutorialActivity
import com.landeria.app.utils.fadeIn
import com.landeria.app.utils.gone
import com.landeria.app.utils.s
import com.landeria.app.utils.show
import com.landeria.app.signup.SignUpActivity
import com.landeria.app.views.AnonymousSignOutDialog
import me.leolin.shortcutbadger.ShortcutBadger
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.sdk25.coroutines.onClick

class SettingsActivity : BaseVmActivity<SettingsViewModel>() {

    private lateinit var ui: SettingsUI
    // true while the screen itself sets the switch (the loaded setting, a revert): no toggle to send
    private var settingSwitch = false

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)
        // The view model must exist before subscribePushSettings observes it and before any vm
        // call below. ui is lateinit, so setupUI must already have run.
        setupViewModel(SettingsViewModel::class.java)
        subscribePushSettings()

        // For login_type 4 the logout row gets a different title, and confirmLogout takes the
        // AnonymousSignOutDialog path.
        if (OSUserManager.currentUser?.login_type == 4) {
            ui.itemLogout.title = s(R.string.clear_anonymous_account_data)
        }

        if (OSUserManager.currentUser?.login_type != 1) {
            ui.itemChangePassword.gone()
        }

        val instance = FirebaseInstanceId.getInstance()
        // Without a Firebase token the switch just shows off and no settings request is sent.
        if (instance.token == null) {
            ui.itemPushNotification.switch.isChecked = false
        } else {
            // hidden until the current push setting has been loaded
            ui.itemPushNotification.switch.show = false
            vm.apiGetPushSettings()
        }

        // Reads versionName of this app's own package and shows it.
        ui.versionTextView.text = packageManager.getPackageInfo(packageName, 0).versionName
    }

    override fun setupUI() {
        super.setupUI()
        ui = SettingsUI()
        ui.setContentView(this)

        ui.nav.leftButton.onClick {
            onBackPressed()
        }

        ui.itemChangeLanguage.onClick {
            val intent = Intent(this@SettingsActivity, LanguageActivity::class.java)
            // A negative request code means no result comes back to this activity.
            startActivityForResult(intent, -1)
            overridePushAnimation()
        }

        ui.itemChangePassword.onClick {
            val intent = Intent(this@SettingsActivity, ChangePasswordActivity::class.java)
            startActivityForResult(intent, -1)
            overridePushAnimation()
        }

        ui.itemLogout.onClick {
            confirmLogout()
        }

        ui.itemAbout.onClick {
            openURL(OSGlobal.copywritings?.about_1source_url, s(R.string.setting_about_us), true)
        }

        ui.itemTutorial.onClick {
            val intent = Intent(this@SettingsActivity, TutorialActivity::class.java)
            startActivityForResult(intent, -1)
        }

        ui.itemContactUs.onClick {
            openURL(OSGlobal.copywritings?.contact_1source_url, s(R.string.setting_contact_us), true)
        }

        ui.itemMethodologies.onClick {
            openURL(OSGlobal.copywritings?.methodologies_url, s(R.string.methodologies), true)
        }

        ui.itemTerms.onClick {
            openURL(OSGlobal.copywritings?.terms_and_conditions_url, s(R.string.setting_tnc), true)
        }

        ui.itemPolicy.onClick {
            openURL(OSGlobal.copywritings?.privacy_policy_url, s(R.string.setting_dp_pp), true)
        }

        // A user tap sends the new state right away. If the request fails, the switch is turned
        // back through setSwitch, so the revert sends nothing.
        ui.itemPushNotification.switch.setOnCheckedChangeListener { _, enable ->
            if (settingSwitch) return@setOnCheckedChangeListener
            vm.apiTogglePush(enable) {
                // revert the switch when the request failed
                if (!it)
                    setSwitch(!enable)
            }
        }
    }

    /**
     * Logout runs only after the user confirms the alert. For login_type 4 a second dialog offers
     * two paths: yes opens SignUpActivity with anonymous_signup and closes this screen without
     * logging out, no logs out.
     */
    private fun confirmLogout() {
        showAlert(
                s(R.string.confirm),
                s(R.string.confirm_to_logout_now),
                s(R.string.cancel),
                s(R.string.setting_logout)) {
            if (OSUserManager.currentUser?.login_type == 4) {
                val dialog = AnonymousSignOutDialog(this, AnonymousSignOutDialog.DialogType.KEEP_POINTS)
                dialog.yesButtonOnClick.subscribe {
                    val intent = Intent(this, SignUpActivity::class.java).apply {
                        putExtra("anonymous_signup", true)
                    }
                    startActivityForResult(intent, -1)
                    overridePushAnimation()
                    dialog.dismiss()
                    finish()
                }
                dialog.noButtonOnClick.subscribe {
                    doLogout()
                }
                dialog.show()
            } else {
                doLogout()
            }
        }
    }

    /**
     * The session is cleared and the app moves on only when apiLogout reports success. On failure
     * the screen stays as it is. finishAffinity closes the activities in this task, so back does
     * not return here. Then the launcher badge count is removed.
     */
    fun doLogout() {
        vm.apiLogout {
            if (it) {
                OSUserManager.clearSession()
                val intent = Intent(this, LandingActivity::class.java)
                startActivityForResult(intent, -1)
                finishAffinity()
                ShortcutBadger.removeCount(this)
            }
        }
    }

    /**
     * isChecked calls the change listener at once, so the flag must be set before the change and
     * cleared after it.
     */
    private fun setSwitch(on: Boolean) {
        settingSwitch = true
        ui.itemPushNotification.switch.isChecked = on
        settingSwitch = false
    }

    private fun subscribePushSettings() {
        // A null value is ignored. A non-null value sets the switch without a request, then shows
        // it with a fade 100 ms later. The switch was hidden in viewDidLoad until this point.
        vm.pushResponse.observe(this, Observer<Boolean?> {
            it?.let {
                val switch = ui.itemPushNotification.switch
                setSwitch(it)
                Handler().postDelayed({
                    switch.show = true
                    switch.fadeIn()
                }, 100)
            }
        })
    }
}
