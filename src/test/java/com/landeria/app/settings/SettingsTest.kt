/*
 * Tests the Settings screen for a signed-in user on a device without a push token, and holds two
 * helpers that other settings tests share. item finds a setting row by title on the top activity,
 * and openSettings goes from launch through Profile to Settings. The test checks the version and
 * rows shown, the push switch flipping with no request when there is no token, each info row
 * opening the in-app browser on the server's page, and a login-type-3 account having no Change
 * password row.
 */
package com.landeria.app.settings

import android.app.Activity
import android.content.Intent
import com.google.firebase.iid.FirebaseInstanceId
import com.landeria.app.AppRun
import com.landeria.app.api.API
import com.landeria.app.base.MainActivity
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSUser
import com.landeria.app.profile.ProfileFragment
import com.landeria.app.share.BrowserActivity
import com.landeria.app.views
import com.landeria.app.views.OSSettingItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Searches the whole view tree of the top window. It throws NoSuchElementException when no row has
 * that title.
 */
fun AppRun.item(title: String) = top.window.decorView.views().filterIsInstance<OSSettingItem>().first { it.title == title }

/** From the app's start (a stored login) through the Profile tab's left button to Settings. */
fun AppRun.openSettings(): Activity {
    // launch has to land on Main, which needs a stored login, or the cast fails.
    val main = launch() as MainActivity
    // Position 4 is the Profile tab. settle lets the fragment be added before it is looked up by
    // tag.
    main.bottomNav.getViewAtPosition(4).performClick()
    settle()
    (main.supportFragmentManager.findFragmentByTag("profile") as ProfileFragment).ui.leftBarButton.performClick()
    return settle()
}

/** J37: Settings (signed in, this device without a push token). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test fun settingsFromProfile() {
        OSUserManager.saveUserLanguage("en")
        val run = AppRun().signedIn()
        assertEquals(SettingsActivity::class.java, run.openSettings().javaClass)
        assertTrue(run.texts().containsAll(listOf("1.2.4", "Change password", "Log out")))

        // Firebase hands out no token here (no Google Play services to register with): the switch is off and does nothing
        assertNull(FirebaseInstanceId.getInstance().token)
        val push = run.item("Push notifications").switch
        assertFalse(push.isChecked)
        push.performClick()
        run.settle()
        assertTrue(push.isChecked) // no request (one without a token would fail and revert the switch)

        val base = System.getProperty("app.replacement")
        // Each label maps to base/pages/<page>?source=apps, and the browser's title is the label.
        // Back has to return to Settings before the next row is tapped.
        mapOf("About us" to "about_1source", "Contact us" to "contact_1source", "Methodologies" to "methodologies",
                "Terms and Conditions" to "terms_and_conditions", "Data and privacy policy" to "privacy_policy").forEach { (label, page) ->
            run.item(label).performClick()
            val browser = run.settle() as BrowserActivity
            assertEquals("$base/pages/$page?source=apps", shadowOf(browser.webView).lastLoadedUrl)
            assertEquals(label, browser.nav.title)
            browser.onBackPressed()
            assertEquals(SettingsActivity::class.java, run.settle().javaClass)
        }
    }

    @Test fun onlyEmailAccountsChangeTheirPassword() {
        OSUserManager.saveUserLanguage("en")
        val run = AppRun() // (anonymous accounts: AccountSettingsTest)
        // Creates an account with login_type 3 through the API and signs in with it. Only the
        // Change password row disappears, while Log out stays.
        API.signUp(OSUser().apply { email = "fb@example.com"; password = "pw"; display_name = "Fb"; login_type = 3 }).blockingFirst()
        run.signedIn("fb@example.com", "pw").launch().startActivity(Intent(run.top, SettingsActivity::class.java))
        run.settle()
        assertFalse(run.texts().contains("Change password"))
        assertTrue(run.texts().contains("Log out"))
    }
}
