/*
 * Tests language choice. Picking a language in LanguageActivity and confirming it in a dialog
 * stores it and restarts the app into Main, after which the strings, the stored preference, the
 * Request-Language header and the date format all follow it. requestLanguage points the app's API
 * base, read from the app.replacement system property, at a local HTTP server for a single call
 * and then puts the old base back.
 */
package com.landeria.app.settings

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.text.Spanned
import android.text.style.ClickableSpan
import android.content.DialogInterface
import com.landeria.app.AppRun
import com.landeria.app.R
import com.landeria.app.api.API
import com.landeria.app.base.MainActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.misc.OSUserManager
import com.landeria.app.utils.noMagic
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetAddress
import java.net.InetSocketAddress

/** J38: change language. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    /**
     * The latest alert dialog, cast to the framework type so its buttons can be taken.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** The Request-Language header of the app's next request, caught by a listener standing in for the server. */
    private fun requestLanguage(): String? {
        var seen: String? = null
        // Port 0 lets the system pick a free loopback port, so the real port is read back from
        // s.address.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The handler records the header and answers 404 with no body. Only the header matters;
        // what getMe gets back is never checked.
        s.createContext("/") { seen = it.requestHeaders.getFirst("Request-Language"); it.sendResponseHeaders(404, -1); it.close() }
        s.start()
        val server = System.getProperty("app.replacement")
        System.setProperty("app.replacement", "http://127.0.0.1:${s.address.port}")
        // finally puts the base URL back and stops the server even when getMe throws.
        try { API.getMe(1).blockingFirst() } finally { System.setProperty("app.replacement", server); s.stop(0) }
        return seen
    }

    @Test fun chosenLanguageRestartsTheAppInIt() {
        OSUserManager.saveUserLanguage("en")
        val run = AppRun().signedIn()
        run.openSettings()
        // The bottom of the stack before the change, kept to prove later that Main is a new
        // instance.
        val before = run.stack.first().first.get()
        run.item("Language").performClick()
        val language = run.settle() as LanguageActivity
        assertTrue(run.item("English").isSelected)

        run.item("繁體中文").performClick()
        // The negative button cancels, and the stored language stays "en".
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("en", OSUserManager.getUserLanguage())
        run.item("繁體中文").performClick()
        // The confirmation message is the chosen language's own name.
        assertEquals("繁體中文", shadowOf(dialog()).message)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val main = run.settle()
        assertTrue(main is MainActivity && main !== before) // a new start, through Splash (finishAffinity ends the rest)
        assertTrue(language.isFinishing)
        assertTrue(run.texts().containsAll(listOf("主頁", "個人")))
        // Reads OSUserManager's private static sp by reflection. The stored value under "ul" goes
        // through noMagic before it is compared.
        val sp = OSUserManager::class.java.getDeclaredField("sp").apply { isAccessible = true }.get(null) as SharedPreferences
        assertEquals("zh-TW", sp.getString("ul", null)?.noMagic())
        assertEquals("zh-TW", requestLanguage())

        (main as MainActivity).bottomNav.getViewAtPosition(4).performClick()
        run.settle()
        // The Profile tab shows the join date in the zh-TW pattern yyyy/MM/dd.
        assertTrue(run.texts().toString(), run.texts().contains("2023/03/28 加入")) // created 1680000000

        main.startActivity(Intent(main, LanguageActivity::class.java))
        // The description holds exactly one clickable span, and tapping it sends a mailto intent
        // out of the app.
        val mail = (run.settle() as LanguageActivity).descriptionTextView
        (mail.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(mail) }
        run.settle()
        assertEquals("mailto" to "a@b.example", run.external.last().data!!.let { it.scheme to it.schemeSpecificPart })
        assertEquals(Intent.ACTION_SENDTO, run.external.last().action)
    }

    /**
     * AppRun() is only constructed for its setup, and nothing is launched. For each code, the
     * stored language gives the locale used to check the home tab string, the header value and the
     * date pattern. English uses day-month-year, and both Chinese codes use year/month/day.
     */
    @Test fun eachLanguageHasItsLocaleStringsHeaderAndDates() {
        AppRun()
        val app = RuntimeEnvironment.getApplication()
        listOf(Triple("en", "Home", "dd MMM yyyy"), Triple("zh-TW", "主頁", "yyyy/MM/dd"), Triple("zh-CN", "首页", "yyyy/MM/dd")).forEach { (code, home, dates) ->
            OSUserManager.saveUserLanguage(code)
            // The configuration is copied, so the app's own resources keep their locale.
            val conf = Configuration(app.resources.configuration).apply { setLocale(OSUserManager.getUserLocale()) }
            assertEquals(code, home, app.createConfigurationContext(conf).getString(R.string.nav_home))
            assertEquals(code, requestLanguage())
            assertEquals(dates, OSGlobal.globalDateFormat())
        }
    }
}
