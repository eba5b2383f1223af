/*
 * Drives the product results screen for a category: opening it from home, sorting, keyword search,
 * the no-result contribute path, speech input and paging. The private helpers work together: one
 * opens a category and waits for a given row count, another reads product names from the adapter,
 * and a third submits a word from the search field with Enter. Each test taps, waits with until
 * for the expected adapter contents, then asserts on the names or views.
 */
package com.landeria.app.product.list

import android.view.KeyEvent
import com.landeria.app.AppRun
import com.landeria.app.home.addProducts
import com.landeria.app.home.category
import com.landeria.app.home.home
import com.landeria.app.home.until
import com.landeria.app.product.create.ProductCreateActivity
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J19: the products of a category, with search, sort, paging, contribute and speech input. */
@RunWith(RobolectricTestRunner::class)
class ProductResultsTest {
    /**
     * Returns null while the adapter or its items are missing, so callers compare with ?. and
     * until keeps polling instead of failing.
     */
    private fun ProductResultsActivity.names() = vm.dataAdapter?.items?.map { it.product_name }

    /**
     * Defaults to Personal care > Hair care > Shampoo with its 3 products. The spread passes path
     * on to category, and the wait ends once the top activity is a results screen with exactly
     * rows names.
     */
    private fun AppRun.products(rows: Int = 3, vararg path: String = arrayOf("Personal care", "Hair care", "Shampoo")): ProductResultsActivity {
        category(home(), *path)
        until { (top as? ProductResultsActivity)?.names()?.size == rows }
        return top as ProductResultsActivity
    }

    /**
     * Focus is set both on the field and on the activity's shadow, because Robolectric does not
     * track window focus. Then an Enter key-down is dispatched to the field, which submits the
     * search.
     */
    private fun ProductResultsActivity.enter(word: String) {
        val field = ui.searchBar.searchField
        field.requestFocus()
        shadowOf(this).setCurrentFocus(field)
        field.setText(word)
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    @Test fun aCategorysProductsAreSortedSearchedAndOpened() {
        val run = AppRun()
        val screen = run.products()
        assertTrue(run.texts().contains("Shampoo"))
        // The initial order is highest rated first; tapping Lowest reverses it, and the sort bar
        // then offers Highest.
        assertEquals(listOf("Herbal Clean Shampoo", "Gentle Daily Shampoo", "Fresh Mint Shampoo"), screen.names())
        screen.window.decorView.tap("Lowest")
        run.until { screen.names()?.first() == "Fresh Mint Shampoo" }
        assertEquals(listOf("Fresh Mint Shampoo", "Gentle Daily Shampoo", "Herbal Clean Shampoo"), screen.names())
        assertTrue(run.texts().contains("Highest"))

        // append types without submitting, so the clear button appears from typing alone while all
        // rows stay.
        screen.ui.searchBar.searchField.append("mi") // typed into the empty field
        assertTrue(screen.ui.searchBar.clearButton.isShown)
        // enter replaces "mi" with "mint" and submits, and only one product matches.
        screen.enter("mint")
        run.until { screen.names() == listOf("Fresh Mint Shampoo") }
        // Clearing empties the field, hides the clear button and brings back all 3 rows.
        screen.ui.searchBar.clearButton.performClick()
        run.until { screen.names()?.size == 3 }
        assertEquals("", screen.ui.searchBar.searchField.text.toString())
        assertFalse(screen.ui.searchBar.clearButton.isShown)

        screen.ui.superRecyclerView.tap("Fresh Mint Shampoo")
        run.until { run.top is ProductDetailsActivity }
        // The details screen receives the tapped product in the product_id extra, here 3; -1 would
        // mean it is missing.
        assertEquals(3, run.top.intent.getIntExtra("product_id", -1))
    }

    @Test fun noMatchOffersToContributeAndAnEmptyFieldListsAll() {
        val run = AppRun()
        val screen = run.products()
        screen.enter("zzz")
        run.until { screen.names() == emptyList<String>() }
        assertTrue(screen.ui.noResultView.isShown)
        // Submitting an empty field lists every product again and leaves keyword null.
        screen.enter("")
        run.until { screen.names()?.size == 3 }
        assertEquals(null, screen.vm.keyword)
        screen.enter("zzz")
        run.until { screen.ui.noResultView.isShown }
        // With no match shown, the contribute button leads to the product creation screen.
        screen.ui.contributeButton.performClick()
        run.until { run.top is ProductCreateActivity }
    }

    @Test fun speechOnlyFillsTheField() {
        val run = AppRun()
        val screen = run.products()
        // Speech only fills the field with "mint" and submits nothing, so all 3 rows remain.
        run.speak(screen.ui.searchBar.speechButton, "mint")
        run.settle()
        assertEquals("mint", screen.ui.searchBar.searchField.text.toString())
        assertEquals(3, screen.names()!!.size)
    }

    @Test fun pagesLoadOnScrollUntilAShortPage() {
        val run = AppRun().signedIn()
        // Adds 25 products to category 10, which the Household > Cleaners path below opens. With 2
        // products already there that makes 27, loaded as a page of 20 and then a page of 7.
        addProducts(25, "Bulk cleaner", categoryId = 10)
        val screen = run.products(20, "Household", "Cleaners")
        // hasReachEnd stays false after a full first page and turns true once page 2 comes back
        // short with 7 rows.
        assertFalse(screen.hasReachEnd)
        screen.ui.superRecyclerView.recyclerView.scrollToPosition(19)
        run.until { screen.names()?.size == 27 }
        assertTrue(screen.hasReachEnd)
        val all = screen.names()!!
        // The first two rows are the products already in the category; the 25 added ones follow in
        // order.
        assertEquals((1..25).map { "Bulk cleaner $it" }, all.drop(2))

        // The clear button, and Enter on an empty field after a one-page search, start again at page 1.
        screen.ui.searchBar.clearButton.performClick()
        // Clearing reloads page 1, so the list drops from 27 back to the same first 20.
        run.until { screen.names()?.size != 27 }
        assertEquals(all.take(20), screen.names())
        screen.enter("Bulk cleaner 1")
        // "Bulk cleaner 1" matches 11 names (1 and 10 to 19), which fit on one short page.
        run.until { screen.names()?.size == 11 }
        screen.enter("")
        // Enter on the now-empty field starts over at page 1. Scrolling then pages in the rest,
        // ending with the same 27 in the same order.
        run.until { screen.names()?.size == 20 }
        screen.ui.superRecyclerView.recyclerView.scrollToPosition(19)
        run.until { screen.names()?.size == 27 }
        assertEquals(all, screen.names())
    }
}
