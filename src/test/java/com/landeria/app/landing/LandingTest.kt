package com.landeria.app.landing

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import cafe.adriel.kbus.KBus
import com.landeria.app.AppRun
import com.landeria.app.base.MainActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.misc.OSUserManager
import com.landeria.app.share.BrowserActivity
import org.jetbrains.anko.dip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import replacement.ReplacementServer

/** J2: start as an anonymous user; J9: the terms and privacy links. */
@RunWith(RobolectricTestRunner::class)
class LandingTest {
    @Test fun anonymousStartSignsUpLogsInAndReachesMain() {
        val run = freshRun()
        val landing = run.launch() as LandingActivity
        val picture = landing.ui.anonymousButton.getChildAt(0) // the button's background picture, 269 x 52 dp
        assertEquals(listOf(landing.dip(269), landing.dip(52)), listOf(picture.layoutParams.width, picture.layoutParams.height))
        landing.ui.anonymousButton.performClick()
        assertEquals(MainActivity::class.java, run.settle().javaClass)
        val me = OSUserManager.currentUser!!
        assertEquals(4, me.login_type)
        assertEquals(me.user_id, OSUserManager.userId)
        assertTrue(OSUserManager.isLoggedIn)
    }

    @Test fun offlineAnonymousStartOffersTryAgain() {
        val run = freshRun()
        val landing = run.launch() as LandingActivity
        offline(true)
        landing.ui.anonymousButton.performClick()
        run.settle()
        assertEquals(LandingActivity::class.java, run.top.javaClass)
        offline(false)
        alertButton("Try again", DialogInterface.BUTTON_POSITIVE)
        assertEquals(MainActivity::class.java, run.settle().javaClass)
    }

    @Test fun termsAndPrivacyLinksOpenTheirPagesInTheInAppBrowser() {
        val run = freshRun()
        val landing = run.launch() as LandingActivity
        val terms = landing.ui.termsTextView
        val text = terms.text as Spanned
        for ((link, url) in listOf("Terms and Conditions" to OSGlobal.copywritings!!.terms_and_conditions_url,
                "Privacy Policy" to OSGlobal.copywritings!!.privacy_policy_url)) {
            val at = text.indexOf(link)
            text.getSpans(at, at + 1, ClickableSpan::class.java).single().onClick(terms)
            val browser = run.settle() as BrowserActivity
            assertEquals("$url?source=apps", browser.url)
            assertTrue(run.texts().contains(link))
            browser.finish()
            run.settle()
        }
    }
}

/** An app run from a fresh install: no stored login or pending sign-up, the server's seed data, no listeners left over. */
internal fun freshRun(): AppRun {
    val run = AppRun()
    ReplacementServer.reset()
    KBus.disposables.keys.toList().forEach { KBus.unsubscribe(it) }
    OSUserManager.clearSession()
    OSUserManager.signUpUser = null
    return run
}

/** Works the app until [done] holds and returns the top screen. */
internal fun AppRun.until(done: () -> Boolean): Activity = settleUntil(done = done).also { assertTrue(done()) }

/** The device without (true) or with a network; the server is unreachable while offline. */
internal fun offline(on: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (on) network = cm.activeNetworkInfo
    shadowOf(cm).setActiveNetworkInfo(if (on) null else network)
    ReplacementServer.down(on)
}
private var network: NetworkInfo? = null

/** The message of the alert on screen. */
internal fun alertMessage(): String? = (ShadowAlertDialog.getLatestDialog() as? AlertDialog)
        ?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() }

/** Taps the button [which] of the alert on screen, after checking its label. */
internal fun alertButton(label: String, which: Int) {
    val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
    assertTrue(dialog.isShowing)
    assertEquals(label, dialog.getButton(which).text.toString())
    dialog.getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
