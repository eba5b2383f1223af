/*
 * Tests the ingredient detail screen: names, the four score boxes, the alert icons with their
 * popups, and the expandable groups. The screen is reached from a Home ingredient search, or
 * started directly through open() with an ingredient_id extra. In both cases the test waits for
 * the title to fill, which marks the data as loaded. Popups are read back through Robolectric's
 * latest popup window. The offline test takes the replacement server and the reported network down
 * so that loading fails, then restores both in a finally block before tapping the dialog's retry
 * button.
 */
package com.landeria.app.ingredient

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.TextView
import com.landeria.app.AppRun
import com.landeria.app.home.chooseDatabase
import com.landeria.app.home.home
import com.landeria.app.home.product.HomeIngredientFragment
import com.landeria.app.home.search
import com.landeria.app.home.until
import com.landeria.app.tap
import com.landeria.app.views
import com.landeria.app.views.ExpandableInfoGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import replacement.ReplacementServer

/** J32: an ingredient's detail: name, the four ISCE boxes, alerts and their popups, the expandable groups. */
@RunWith(RobolectricTestRunner::class)
class IngredientDetailTest {
    /**
     * Returns the newest popup window and fails unless it is showing, so each click is checked for
     * actually opening one.
     */
    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.also { assertTrue(it.isShowing) }
    /**
     * The popup's message is its only non-empty TextView; single() fails if there are more.
     */
    private fun popupText() = (popup().contentView.views().filterIsInstance<TextView>().single { it.text.isNotEmpty() }).text.toString()
    /**
     * The ExpandableInfoGroup views under the containers, in view-tree order, which the title and
     * index checks rely on.
     */
    private fun IngredientDetailActivity.groups() = ui.expandableContainers.views().filterIsInstance<ExpandableInfoGroup>()

    private fun AppRun.open(id: Int): IngredientDetailActivity {
        // home() signs in and launches the app first, so the detail activity starts on top of a
        // running Main.
        home()
        top.startActivity(Intent(top, IngredientDetailActivity::class.java).putExtra("ingredient_id", id))
        // A non-empty title marks the ingredient as loaded.
        until { (top as? IngredientDetailActivity)?.ui?.titleTextView?.text?.isNotEmpty() == true }
        return top as IngredientDetailActivity
    }

    @Test fun anIngredientFoundOnHomeShowsItsDetails() {
        val run = AppRun()
        val home = run.home()
        run.chooseDatabase(home, home.ui.menuIngredientButton)
        home.search("methyl")
        run.until { (home.childFragmentManager.fragments.singleOrNull() as? HomeIngredientFragment)?.keyword == "methyl" && run.texts().contains("Methylisothiazolinone") }
        home.view!!.tap("Methylisothiazolinone")
        run.until { (run.top as? IngredientDetailActivity)?.ui?.titleTextView?.text == "Methylisothiazolinone" }
        val screen = run.top as IngredientDetailActivity
        with(screen.ui) {
            // The scores in box order: breathe, ingest, contact, environment.
            assertEquals(listOf(5, 6, 8, 7), listOf(rateBoxBreathe, rateBoxIngrest, rateBoxContact, rateBoxEnvironment).map { it.score })
            assertTrue(euBanImageView.isShown && healthWarnImageView.isShown)
            // Each icon or box opens its own popup, and popupText() reads only the newest one, so
            // they are clicked and checked one at a time.
            euBanImageView.performClick()
            assertEquals("Banned in the EU.", popupText())
            healthWarnImageView.performClick()
            assertEquals("May affect one of your health conditions.", popupText())
            rateBoxContact.performClick()
            assertEquals("Risk on skin or eye contact.", popupText())
            ratingImageView.performClick()
            // The rating image only has to open a popup; its text is not checked.
            popup()
        }
        val groups = screen.groups()
        assertEquals(listOf("Applications", "Safety and hazards", "Pharmacology"), groups.map { it.title })
        // Groups start collapsed. A tap on the title bar expands one, and a second tap collapses
        // it again.
        assertFalse(groups[1].contentTextView.isShown)
        groups[1].titleBarView.performClick()
        assertTrue(groups[1].contentTextView.isShown)
        // Hazard lines are numbered from 1 and joined by newlines.
        assertEquals("1. H301 Toxic if swallowed\n2. H314 Causes severe skin burns and eye damage\n3. H317 May cause an allergic skin reaction\n4. H410 Very toxic to aquatic life",
                groups[1].contentTextView.text.toString())
        // Trimmed first, so spacing around the text does not affect the check.
        assertEquals("Biocide; a strong contact allergen.", groups[2].contentTextView.text.toString().trim())
        groups[1].titleBarView.performClick()
        assertFalse(groups[1].contentTextView.isShown)
    }

    @Test fun unknownScoresShowNoDataAndAlertsStayHidden() {
        val screen = AppRun().open(12)
        with(screen.ui) {
            // Each box shows either "No data" or its score as digits. The first TextView that
            // matches either is taken, which skips the box labels.
            assertEquals(listOf("No data", "No data", "3", "No data"), listOf(rateBoxBreathe, rateBoxIngrest, rateBoxContact, rateBoxEnvironment)
                    .map { box -> box.views().filterIsInstance<TextView>().map { it.text.toString() }.first { it == "No data" || it.toIntOrNull() != null } })
            assertFalse(euBanImageView.isShown || healthWarnImageView.isShown)
        }
        // The groups shown depend on the ingredient; this one has two.
        assertEquals(listOf("Applications", "Health concerns"), screen.groups().map { it.title })
    }

    @Test fun offlineAFailedLoadOffersTryAgain() {
        val run = AppRun()
        run.home()
        val network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Keeps the current network info so it can be put back once the offline load has failed.
        val online = (RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // With both the server and the reported network down, the load fails and an alert dialog
        // appears.
        ReplacementServer.down(true)
        network.setActiveNetworkInfo(null)
        try {
            run.top.startActivity(Intent(run.top, IngredientDetailActivity::class.java).putExtra("ingredient_id", 4))
            run.until { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.isShowing == true }
        } finally {
            // Restored before the retry, so the retry can succeed; the finally block also restores
            // them if the wait times out.
            ReplacementServer.down(false)
            network.setActiveNetworkInfo(online)
        }
        val screen = run.top as IngredientDetailActivity
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The retry reloads on the same screen, whose title then reads Glycerin.
        run.until { screen.ui.titleTextView.text == "Glycerin" }
    }
}
