/*
 * Tests openURL and the point tips link. source=apps is appended with & or ? depending on whether
 * the URL already has a query. A third argument of true opens BrowserActivity with the given
 * title, otherwise an ACTION_VIEW intent goes outside, and a null URL does nothing.
 */
package com.landeria.app.share

import android.content.Intent
import com.landeria.app.AppRun
import com.landeria.app.base.MainActivity
import com.landeria.app.misc.OSUserManager
import com.landeria.app.profile.ProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J40: the in-app browser. */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @Test fun pointTipsOpenTheirPageInTheApp() {
        OSUserManager.saveUserLanguage("en")
        val run = AppRun().signedIn()
        val main = run.launch() as MainActivity
        main.bottomNav.getViewAtPosition(4).performClick()
        run.settle()
        (main.supportFragmentManager.findFragmentByTag("profile") as ProfileFragment).ui.pointTips.performClick()
        val browser = run.settle() as BrowserActivity
        // The point tips page comes from the same base URL as the API, with source=apps added.
        assertEquals(System.getProperty("app.replacement") + "/pages/point_system?source=apps", shadowOf(browser.webView).lastLoadedUrl)
        assertTrue(run.texts().contains("Membership tiers and points"))
    }

    @Test fun sourceAppsIsAddedAndOutsideTheAppTheBrowserAppOpens() {
        val run = AppRun().signedIn()
        val main = run.launch() as MainActivity
        main.openURL("http://page.example/a?b=1", "T", true)
        val browser = run.settle() as BrowserActivity
        assertEquals("http://page.example/a?b=1&source=apps", shadowOf(browser.webView).lastLoadedUrl)
        assertEquals("T", browser.nav.title)
        browser.finish()
        run.settle()

        main.openURL("http://page.example/a")
        run.settle()
        assertEquals(Intent.ACTION_VIEW, run.external.last().action)
        assertEquals("http://page.example/a?source=apps", run.external.last().dataString)

        // A null URL neither starts an activity nor adds an external intent, so the count stays at
        // the single one from before.
        main.openURL(null, "T", true)
        assertEquals(main, run.settle())
        assertEquals(1, run.external.size)
    }
}
