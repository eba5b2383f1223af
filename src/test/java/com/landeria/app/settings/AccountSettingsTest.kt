/*
 * Tests the account actions on the Settings screen, which is reached through the Profile tab's
 * left button. Log-out is confirmed in a dialog, and while the server is down it leaves both the
 * session and the screen as they were. An anonymous account gets a second dialog that offers to
 * create an account instead. Password change is checked for when Submit is enabled, the mismatch
 * colour, a refused request, and a real change proven by logging in with the old and the new
 * password.
 */
package com.landeria.app.settings

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.landeria.app.AppRun
import com.landeria.app.R
import com.landeria.app.api.API
import com.landeria.app.landing.LandingActivity
import com.landeria.app.landing.alertButton
import com.landeria.app.landing.alertMessage
import com.landeria.app.landing.freshRun
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSUser
import com.landeria.app.settings.password.ChangePasswordActivity
import com.landeria.app.signup.SignUpActivity
import com.landeria.app.signup.anonymous
import com.landeria.app.signup.find
import com.landeria.app.signup.profileTab
import com.landeria.app.signup.type
import com.landeria.app.tap
import com.landeria.app.views
import com.landeria.app.views.OSButton
import com.landeria.app.views.OSEditText
import com.landeria.app.views.OSSettingItem
import com.landeria.app.whileServerDown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** J12: log out (the keep-points dialog first for an anonymous user); J13: change password. */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    /**
     * Needs Main on top, because profileTab casts top to MainActivity.
     */
    private fun settings(run: AppRun): SettingsActivity {
        run.profileTab().ui.leftBarButton.performClick()
        return run.settle() as SettingsActivity
    }

    /**
     * Takes the first setting row whose title view shows exactly title, and fails when there is
     * none.
     */
    private fun SettingsActivity.item(title: String) = find<OSSettingItem> { it.titleView.text.toString() == title }

    /**
     * Logs in straight through the API and returns only the HTTP status code, so the old and new
     * passwords can be compared without going through the UI.
     */
    private fun login(email: String, password: String) = API.loginEmail(OSUser().apply { this.email = email; this.password = password }).blockingFirst().code()

    /**
     * Cancel first shows that the dialog can be dismissed. Inside whileServerDown, a confirmed
     * log-out keeps Settings on top and the user signed in, so a failed request does not clear the
     * session. Only the last try, with the server up, clears the current user and lands on
     * Landing.
     */
    @Test fun logoutClearsTheSessionAndReturnsToLanding() {
        val run = freshRun().signedIn()
        run.launch()
        val settings = settings(run)
        settings.item("Log out").performClick()
        assertEquals("Log out now?", alertMessage())
        alertButton("Cancel", DialogInterface.BUTTON_NEGATIVE)
        whileServerDown {
            settings.item("Log out").performClick()
            alertButton("Log out", DialogInterface.BUTTON_POSITIVE)
            assertEquals(settings, run.settle())
            assertTrue(OSUserManager.isLoggedIn)
        }
        settings.item("Log out").performClick()
        alertButton("Log out", DialogInterface.BUTTON_POSITIVE)
        assertTrue(run.settle() is LandingActivity)
        assertFalse(OSUserManager.isLoggedIn)
        assertEquals(null, OSUserManager.currentUser)
    }

    @Test fun anAnonymousUserIsOfferedToKeepThePointsBeforeClearing() {
        val run = anonymous()
        var settings = settings(run)
        // An anonymous account has no password, so its Change password row is hidden.
        assertEquals(View.GONE, settings.item("Change password").visibility)
        settings.item("Clear anonymous account data").performClick()
        alertButton("Log out", DialogInterface.BUTTON_POSITIVE)
        // "Yes" in the second dialog opens sign-up in upgrade mode and takes Settings off the
        // stack.
        ShadowDialog.getLatestDialog().window!!.decorView.tap("Yes")
        val upgrade = run.settle() as SignUpActivity
        assertEquals("Create account", upgrade.ui.nav.title)
        assertFalse(run.stack.any { it.first.get() is SettingsActivity })
        // Closing the upgrade screen returns to Main, so Settings can be opened again for the "No
        // thanks" path, which logs out to Landing.
        upgrade.finish()
        run.settle()

        settings = settings(run)
        settings.item("Clear anonymous account data").performClick()
        alertButton("Log out", DialogInterface.BUTTON_POSITIVE)
        ShadowDialog.getLatestDialog().window!!.decorView.tap("No thanks")
        assertTrue(run.settle() is LandingActivity)
        assertFalse(OSUserManager.isLoggedIn)
    }

    @Test fun changePasswordChecksTheCurrentOneAndTheConfirmation() {
        val run = freshRun().signedIn()
        run.launch()
        settings(run).item("Change password").performClick()
        val change = run.settle() as ChangePasswordActivity
        // The first three OSEditText views in tree order are taken as current, new and
        // confirmation.
        val (current, new, confirm) = change.find<View>().views().filterIsInstance<OSEditText>()
        val save = change.find<OSButton> { it.text == "Submit" }
        val confirmLabel = change.find<TextView> { it.text.toString() == change.getString(R.string.confrim_your_new_password) }
        new.type("new-secret1")
        confirm.type("new-secret1")
        // With the current field still empty, Submit stays off even though new and confirmation
        // match.
        assertFalse(save.isEnabled)
        current.type("wrong-pass") // the current one last also counts
        assertTrue(save.isEnabled)
        current.type("wrong-pass")
        new.type("new-secret1")
        confirm.type("new-secret2")
        assertFalse(save.isEnabled)
        // A confirmation that differs from the new password turns its label warning red as well as
        // turning Submit off.
        assertEquals(change.getColor(R.color.warning_red), confirmLabel.currentTextColor)
        // A matching but short pair such as "short" keeps Submit off. Typing the confirmation
        // before the new one still enables it.
        new.type("short")
        confirm.type("short")
        assertFalse(save.isEnabled)
        confirm.type("new-secret1")
        new.type("new-secret1")
        assertTrue(save.isEnabled)
        save.performClick()
        assertEquals(change, run.settle())
        // A wrong current password is only caught by the server: the screen stays and an alert
        // mentions the network.
        assertTrue(alertMessage()!!.contains("network", true))

        // The confirmation still holds new-secret1 from before, so retyping current and new is
        // enough to enable Submit.
        current.type("secret123")
        new.type("new-secret1")
        assertTrue(save.isEnabled)
        save.performClick()
        assertTrue(run.settle() is SettingsActivity)
        // After the change, the old password gets 401 and the new one gets 200.
        assertEquals(listOf(401, 200), listOf(login("tester@example.com", "secret123"), login("tester@example.com", "new-secret1")))
    }
}
