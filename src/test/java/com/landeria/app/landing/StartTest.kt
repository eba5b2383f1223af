/*
 * Checks which first screen the app settles on, and why, at start-up: a fresh install, a stored
 * login with a product link, a login the server has dropped, a required version above or at the
 * installed one, and a server that cannot be reached. Each test sets the replacement server's
 * state before AppRun.launch, then reads the top activity, AppRun's stack of open screens, its
 * record of outside intents and the latest alert dialog. Server settings such as requireVersion
 * stay on the shared server object until a reset, so any test that sets one must set it again
 * before the next launch.
 */
package com.landeria.app.landing

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.landeria.app.AppRun
import com.landeria.app.base.MainActivity
import com.landeria.app.misc.OSUserManager
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.whileServerDown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import replacement.ReplacementServer

/** J1: launch and initialise. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Robolectric keeps the last alert dialog created in the process, or null when there was none,
     * so the nullable cast lets callers either assert that one exists or treat its absence as no
     * update being offered.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    @Test fun freshInstallLandsOnLanding() {
        val run = AppRun()
        assertEquals(LandingActivity::class.java, run.launch().javaClass)
        assertTrue(run.texts().contains("Sign up with email"))
    }

    @Test fun storedLoginGoesToMainAndAProductLinkOpensItsDetails() {
        // The run starts with a login already stored, so the link is opened with the user already
        // signed in.
        val run = AppRun().signedIn()
        run.launch(Intent(Intent.ACTION_VIEW, Uri.parse("landeria://product/3")))
        assertEquals(ProductDetailsActivity::class.java, run.top.javaClass)
        assertEquals(3, run.top.intent.getIntExtra("product_id", -1))
        // The entry just below the last in the stack must be the main screen, so backing out of
        // the product lands there rather than leaving the app.
        assertEquals(MainActivity::class.java, run.stack[run.stack.size - 2].first.get().javaClass)
    }

    @Test fun aLoginTheServerNoLongerKnowsEndsTheSession() {
        val run = AppRun().signedIn()
        // After a reset the server holds only its seed data, so it no longer knows the login
        // stored by signedIn and the launch has to drop that session.
        ReplacementServer.reset()
        assertEquals(LandingActivity::class.java, run.launch().javaClass)
        assertFalse(OSUserManager.isLoggedIn)
    }

    /**
     * The installed app reports 1.2.4 (see the version table below), which is below 1.3, so the
     * splash screen must block the start.
     */
    @Test fun aNewerRequiredVersionForcesTheUpdate() {
        ReplacementServer.requireVersion("1.3")
        val run = AppRun()
        assertEquals(SplashActivity::class.java, run.launch().javaClass)
        val update = dialog()!!
        // The update dialog cannot be dismissed; its one way out is the store button.
        assertFalse(shadowOf(update).isCancelable)
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.idle()
        assertEquals("https://play.google.com/store/apps/details?id=com.landeria.app", run.external.last().dataString)
        // After sending the user to the store, the app closes every screen it had open.
        assertTrue(run.stack.isEmpty())
    }

    /**
     * Each required version is compared part by part with the installed 1.2.4. Traced through the
     * table: 1.2.5 is higher at the third part, so an update is needed; 1.1.9 is lower at the
     * second part, so none is; 1.2 equals 1.2.4 on both parts it has and, as the table expects,
     * does not count as newer.
     */
    @Test fun versionsAreComparedPartByPart() {
        // required version -> whether 1.2.4 must update
        mapOf("1.2.5" to true, "2.0" to true, "1.3.0" to true, "1.2.4" to false, "1.2" to false, "0.9.9" to false, "1.1.9" to false).forEach { (required, update) ->
            ReplacementServer.requireVersion(required)
            // Clearing Robolectric's record of the last dialog means a dialog left over from the
            // previous entry cannot pass for this one's.
            ShadowAlertDialog.reset()
            val run = AppRun()
            val screen = run.launch()
            // The required version is the assertion message, so a failure names the table entry
            // that broke.
            assertEquals(required, update, screen is SplashActivity && dialog()?.isShowing == true)
        }
    }

    /**
     * The shadow package manager's version name is raised to 1.3.0, which meets the required 1.3,
     * so the app starts normally. The finally block resets the shared server so the requirement
     * does not carry over into later runs.
     */
    @Test fun anUpdatedAppPassesTheVersionItMeets() {
        val run = freshRun()
        ReplacementServer.requireVersion("1.3")
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .getInternalMutablePackageInfo("com.landeria.app").versionName = "1.3.0"
        try {
            assertEquals(LandingActivity::class.java, run.launch().javaClass)
        } finally {
            ReplacementServer.reset()
        }
    }

    @Test fun aServerThatIsDownOffersTryAgain() {
        val run = AppRun()
        // The splash screen is launched while the server is unreachable; the pause, stop, restart
        // and resume cycles then walk the waiting screen out to the background and back twice.
        whileServerDown {
            assertEquals(SplashActivity::class.java, run.launch().javaClass)
            // the user leaves the waiting screen and comes back, twice
            repeat(2) { run.stack.last().first.pause().stop().restart().resume() }
        }
        // The dialog is checked only after the block ends, when the server is reachable again, so
        // Try again has to get through and reach the landing screen.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LandingActivity::class.java, run.settle().javaClass)
    }

    /**
     * An overload for AlertDialog alone, so these tests can read isCancelable without importing
     * Robolectric's full set of shadowOf methods; the package manager's shadow is taken by its
     * fully qualified name instead.
     */
    private fun shadowOf(d: AlertDialog) = org.robolectric.Shadows.shadowOf(d)
}
