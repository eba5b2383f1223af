/*
 * Robolectric tests of the first-run coach marks. Each test drives a signed-in AppRun and lets the
 * simulated clock run so that delayed marks appear. It then counts the shown OK buttons and reads
 * each mark's flag from the default preferences. The flags persist between launches within a test,
 * and the second pass of each check relies on this.
 */
package com.landeria.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import cafe.adriel.kbus.KBus
import com.landeria.app.api.API
import com.landeria.app.base.MainActivity
import com.landeria.app.condition.HealthConditionProductActivity
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.HealthConditionDefinition
import com.landeria.app.model.OSCategory
import com.landeria.app.model.OSProduct
import com.landeria.app.model.SelectCategoryEvent
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.views
import com.landeria.app.views.OSButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J42: first-run coach marks, each shown once, its "shown" flag in the default preferences. */
@RunWith(RobolectricTestRunner::class)
class CoachMarksTest {
    /**
     * The preferences are read afresh on each use, so every check sees what the app has written.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** Lets the app run with its clock moving on (the marks come 500 ms after their screen has its content). */
    private fun AppRun.later(): Activity {
        // Fifteen 100 ms steps move the clock 1.5 s, past the 500 ms delay. A settle after each
        // step handles screens and Rx work started in the meantime.
        repeat(15) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); settle(50) }
        return top
    }

    /**
     * A mark is counted by its shown OSButton reading "OK, got it".
     */
    private fun AppRun.okButtons() = top.window.decorView.views().filterIsInstance<OSButton>().filter { it.isShown && it.text == "OK, got it" }

    /**
     * MainActivity is looked up in the stack, since another screen may be on top of it.
     */
    private fun AppRun.tab(index: Int) {
        (stack.last { it.first.get() is MainActivity }.first.get() as MainActivity).bottomNav.getViewAtPosition(index).performClick()
        later()
    }

    @Test fun homeAndProfileMarksShowOnTheFirstRunOnly() {
        OSUserManager.saveUserLanguage("en")
        val run = AppRun().signedIn()
        run.launch()
        run.later()
        assertTrue(prefs.getBoolean("tutorial_home_fragment", false) && prefs.getBoolean("tutorial_home_product", false))
        assertEquals(2, run.okButtons().size)
        run.okButtons().forEach { it.performClick() }
        assertEquals(0, run.okButtons().size)
        run.tab(4)
        assertTrue(prefs.getBoolean("tutorial_profile", false))
        assertEquals(1, run.okButtons().size)
        run.okButtons().single().performClick()
        assertEquals(0, run.okButtons().size)

        // With the same run and the stored flags, a second launch must bring no marks on home or
        // on profile.
        run.launch()
        run.later()
        assertEquals(MainActivity::class.java, run.top.javaClass)
        assertEquals(0, run.okButtons().size)
        run.tab(4)
        assertEquals(0, run.okButtons().size)
    }

    @Test fun eachScreensMarkShowsOnce() {
        OSUserManager.saveUserLanguage("en")
        val run = AppRun().signedIn()
        API.addOwnedProduct(1, 2, OSProduct.OSProductOwnedInfo(purchase_time = 1700000000)).blockingFirst()
        val main = run.launch()
        // Home's marks are set as shown, so only the opened screen's own mark can appear.
        prefs.edit().putBoolean("tutorial_home_fragment", true).putBoolean("tutorial_home_product", true).apply()
        val screens = listOf<Triple<String, () -> Unit, () -> Unit>>(
                Triple("tutorial_product_detail", { main.startActivity(Intent(main, ProductDetailsActivity::class.java).putExtra("product_id", 3)) }, { run.top.finish() }),
                Triple("tutorial_health_product", {
                    main.startActivity(Intent(main, HealthConditionProductActivity::class.java).putExtra("condition", HealthConditionDefinition(1, "Eczema")))
                    run.settle()
                    KBus.post(SelectCategoryEvent(OSCategory(5, "Shampoo", null, false))) // the category picker's answer
                }, { run.top.finish() }),
                Triple("tutorial_scanner", { run.tab(2) }, { run.top.finish() }),
                Triple("tutorial_owned_product", { run.tab(3) }, { run.tab(0) }))
        // Each screen is opened twice: the first pass must show one mark and set its flag, and the
        // second must show none.
        for ((key, open, close) in screens) for (time in 1..2) {
            open()
            run.later()
            assertEquals("$key $time", if (time == 1) 1 else 0, run.okButtons().size)
            assertTrue(key, prefs.getBoolean(key, false))
            run.okButtons().forEach { it.performClick() }
            // Activities are closed by finishing them, and the owned tab is left by going back to
            // tab 0.
            close()
            run.later()
        }
    }
}
