/*
 * Tests the product details screen through the product package's helpers. details(id) opens a
 * product link and waits until the view model holds the product, popupTexts reads the latest
 * popup, and backTo finishes screens down to the one named. Product 1 is checked for its photos,
 * health and EU-ban icons, popups, help page, share text and three tabs. Product 3 is handed over
 * as a parcel, product 8 is shown without a rating, and the unknown id 99 leaves an empty screen.
 * The last test shows that the alternatives list pages from the bottom of the scroll view and asks
 * again after a failed page.
 */
package com.landeria.app.product.detail

import android.content.Intent
import com.landeria.app.api.API
import com.landeria.app.base.MainActivity
import com.landeria.app.ingredient.IngredientDetailActivity
import com.landeria.app.product.backTo
import com.landeria.app.product.contribute
import com.landeria.app.product.details
import com.landeria.app.product.freshRun
import com.landeria.app.product.loaded
import com.landeria.app.product.main
import com.landeria.app.product.popupTexts
import com.landeria.app.product.products
import com.landeria.app.product.row
import com.landeria.app.sendScrollNotice
import com.landeria.app.share.BrowserActivity
import com.landeria.app.whileServerDown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J24 product details (by id and by parcel), its popups, share text and tabs J24a, J24c, J24d. */
@RunWith(RobolectricTestRunner::class)
class ProductDetailsTest {
    @Test fun detailsShowPhotosRatingAlertsPopupsShareAndTabs() {
        // This is the product package's freshRun: the seed data with its user 1 signed in, so that
        // user's health conditions drive the alert icon.
        val run = freshRun()
        val d = run.details(1)
        val ui = d.ui
        assertEquals("Gentle Daily Shampoo", ui.titleTextView.text.toString())
        assertEquals(2, ui.pager.adapter!!.count) // front and back photos
        assertTrue(run.texts().containsAll(listOf("4", "Contact")))
        // the user's eczema is affected by two of its ingredients; none is banned in the EU
        assertTrue(ui.healthAlertIcon.isShown)
        assertFalse(ui.euBanIcon.isShown)
        ui.healthAlertIcon.performClick()
        assertEquals(listOf("Contains ingredients that may affect your health conditions."), popupTexts())
        ui.ratingBoxView.typeView.performClick()
        assertEquals(listOf("Risk on skin or eye contact."), popupTexts())
        ui.ratingHelpButton.performClick()
        // Tapping the help popup's content opens the methodology page in the in-app browser.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.performClick()
        assertTrue(run.settle().intent.getStringExtra("url")!!.contains("/pages/methodologies"))
        assertEquals(BrowserActivity::class.java, run.top.javaClass)
        // backTo finishes screens until the details screen is on top again, so the same ui can
        // keep being used.
        run.backTo(ProductDetailsActivity::class.java)

        ui.shareButtonView.performClick()
        run.settle()
        val share = run.external.last()
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share text joins the title and the product's public link.
        assertEquals("Check out Gentle Daily Shampoo: http://products.example/product/1?lang=en-us", share.getStringExtra(Intent.EXTRA_TEXT))

        assertEquals("Shampoo", d.aboutTab.ui.categoryValueTextView.text.toString())
        assertEquals("Mild shampoo for everyday use.", d.aboutTab.ui.descValueTextView.text.toString())
        assertTrue(d.aboutTab.ui.contributorValueTextView.text.startsWith("Contributed by Editorial team\nCreated "))

        assertEquals("5 ingredients", d.ingredientTab.ui.numOfIngredientTextView.text.toString())
        // Row 1 of the ingredient list is the ingredient with id 2 in the seed.
        d.ingredientTab.ui.recyclerView.row(1).performClick()
        assertEquals(2, (run.settle() as IngredientDetailActivity).intent.getIntExtra("ingredient_id", -1))
        run.backTo(ProductDetailsActivity::class.java)

        // alternatives: the category's other products, lowest rating first
        ui.tab.getTabAt(2)!!.select()
        run.settle()
        val alternatives = d.alternateTab.ui.recyclerView
        assertEquals(listOf(2, 3), alternatives.products.map { it.product_id })
        alternatives.row(0).performClick()
        // Tapping an alternative opens its own details screen; loaded waits until that product has
        // arrived.
        assertEquals("Herbal Clean Shampoo", run.loaded().ui.titleTextView.text.toString())
    }

    @Test fun aParcelledProductAnUnratedOneAndAnUnknownOne() {
        val run = freshRun()
        run.launch()
        // as the scanner hands over the product it looked up by barcode
        run.main.startActivity(Intent(run.main, ProductDetailsActivity::class.java).putExtra("product", API.getProduct(3).blockingFirst().body()))
        // The details screen takes its id from the parcelled product rather than from a product_id
        // extra.
        var d = run.loaded()
        assertEquals(3, d.vm.productId)
        assertTrue(d.ui.euBanIcon.isShown)
        d.ui.euBanIcon.performClick()
        assertEquals(listOf("Contains an ingredient banned in the EU."), popupTexts())
        run.backTo(MainActivity::class.java)

        run.main.startActivity(Intent(run.main, ProductDetailsActivity::class.java).putExtra("product_id", 8))
        d = run.loaded()
        // Product 8 has no rating, so the rating box reads No data and neither warning icon shows.
        assertTrue(run.texts().contains("No data"))
        assertFalse(d.ui.healthAlertIcon.isShown || d.ui.euBanIcon.isShown)
        run.backTo(MainActivity::class.java)

        // a product the server does not know: nothing is shown, no error while online
        run.main.startActivity(Intent(run.main, ProductDetailsActivity::class.java).putExtra("product_id", 99))
        // loaded would wait for a product that never arrives, so a plain settle is used instead;
        // the title stays empty.
        d = run.settle() as ProductDetailsActivity
        assertEquals("", d.ui.titleTextView.text.toString())
    }

    @Test fun alternativesLoadTheNextPageAtTheBottom() {
        val run = freshRun()
        // There are 21 own products plus the two seed alternatives, 23 in all. The first page
        // holds 20, so the next page holds 3.
        contribute(21, "Own shampoo", 5)
        val d = run.details(1)
        d.ui.tab.getTabAt(2)!!.select()
        run.settle()
        val alternatives = d.alternateTab.ui.recyclerView
        assertEquals(20, alternatives.products.size)
        fun toTheBottom() {
            // Scrolling to the height of the scroll view's child reaches the bottom, and
            // sendScrollNotice reports that scroll to the screen's listeners.
            d.ui.scrollView.scrollTo(0, d.ui.scrollView.getChildAt(0).height)
            d.ui.scrollView.sendScrollNotice()
        }
        // a next page that fails to load is asked for again at the next scroll
        whileServerDown {
            toTheBottom()
            run.settle()
        }
        // The failed page added nothing, yet a later scroll must still ask for it.
        assertEquals(20, alternatives.products.size)
        toTheBottom()
        run.settleUntil { alternatives.products.size > 20 }
        assertEquals(23, alternatives.products.size)
        // The second page returned 3 items, fewer than the 20 a full page holds, so the list is
        // marked as ended.
        assertTrue(d.alternateTab.vm.hasEnded) // that short page was the last
    }
}
