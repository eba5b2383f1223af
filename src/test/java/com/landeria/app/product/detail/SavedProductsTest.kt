/*
 * Exercises the Saved tab and the Save toggle on the details screen. The toggle writes to the
 * server, and the tab reflects the change when the user returns to it. The tab lists saved
 * products by rating in pages of 20 and also supports a sort switch and swipe-to-remove. Each test
 * starts from freshRun and drives views with performClick or scrolling. It then waits with settle
 * or settleUntil before asserting, so assertions read state only after the pending loads have run.
 * savedIds reads the server side directly, so checks cover both the screen and what was stored.
 */
package com.landeria.app.product.detail

import com.landeria.app.api.API
import com.landeria.app.base.MainActivity
import com.landeria.app.model.ProductIDOnly
import com.landeria.app.product.backTo
import com.landeria.app.product.contribute
import com.landeria.app.product.details
import com.landeria.app.product.freshRun
import com.landeria.app.product.loaded
import com.landeria.app.product.products
import com.landeria.app.product.row
import com.landeria.app.product.swipe
import com.landeria.app.product.tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J20 the Saved tab, with J24's Save toggle. */
@RunWith(RobolectricTestRunner::class)
class SavedProductsTest {
    /**
     * Reads saved ids straight from the server with the rating_asc sort. blockingFirst waits for
     * the first response, and each item is reduced to its product_id. A null body makes the !!
     * throw and fails the test.
     */
    private fun savedIds() = API.productSaved(1, 1, "rating_asc").blockingFirst().body()!!.map { it.product_id }

    @Test fun savedFromTheDetailsListedThenUnsaved() {
        val run = freshRun()
        var d = run.details(1)
        assertEquals("Save", d.ui.saveButtonTextView.text.toString())
        d.ui.saveButtonView.performClick()
        // settle runs before reading the label because the toggle's effect only appears after the
        // pending work has run.
        run.settle()
        assertEquals("Saved", d.ui.saveButtonTextView.text.toString())
        assertEquals(listOf(1), savedIds())

        run.backTo(MainActivity::class.java)
        // Tab index 1 is the Saved tab; the cast fails at once if the tab order changes.
        val saved = run.tab(1) as SavedProductsFragment
        val list = saved.ui.superRecyclerView.recyclerView
        assertEquals(listOf("Gentle Daily Shampoo"), list.products.map { it.product_name })
        list.row(0).performClick()
        // Tapping the row opens the details screen again, and loaded returns it once loaded. It
        // still reads Saved because product 1 is saved on the server.
        d = run.loaded()
        assertEquals("Saved", d.ui.saveButtonTextView.text.toString())
        d.ui.saveButtonView.performClick()
        run.settle()
        assertEquals("Save", d.ui.saveButtonTextView.text.toString())
        assertEquals(emptyList<Int>(), savedIds())

        // the tab follows the change made on the details screen
        run.backTo(MainActivity::class.java)
        // list was captured before the details screen opened, so this is the same RecyclerView.
        // Empty rows here show the tab refreshed in place after backTo.
        assertTrue(list.products.isEmpty())
        assertTrue(saved.ui.noResultView.isShown)
    }

    @Test fun sortedByRatingBothWaysPagedAndSwipedAway() {
        val run = freshRun()
        // Adds contributed products without a rating before ids 1 to 22 are saved, so the saved
        // set includes unrated items.
        contribute(10, "Unrated drink", 9)
        (1..22).forEach { API.saveProduct(1, ProductIDOnly(it)).blockingFirst() }
        run.launch()
        val saved = run.tab(1) as SavedProductsFragment
        val list = saved.ui.superRecyclerView.recyclerView
        // Launch loads only the first page: 20 of the 22 saved products, with the lowest rating
        // first.
        assertEquals(20, list.products.size)
        assertEquals(listOf(2, 5, 10), list.products.take(3).map { it.product_id }) // rating 2 first
        list.scrollToPosition(19)
        // Scrolling to row 19 reaches the end of page 1 and asks for page 2; the wait ends when 20
        // + 2 = 22 rows are present.
        run.settleUntil { list.products.size > 20 }
        assertEquals(22, list.products.size)
        // The last row is unrated, so it sorts to the end and ratingFormatted shows "?".
        assertEquals("?", list.products.last().ratingFormatted())

        // a change made on the details screen reloads the tab from its first page
        list.scrollToPosition(0)
        run.settle()
        list.row(0).performClick()
        // Row 0 is product 2, and tapping Save on its details unsaves it, leaving 21 saved.
        run.loaded().ui.saveButtonView.performClick()
        run.settle()
        run.backTo(MainActivity::class.java)
        // Returning reloads from page 1, so 21 saved gives 20 rows again, now led by ids 5 and 10.
        run.settleUntil { list.products.size != 22 }
        assertEquals(listOf(5, 10), list.products.take(2).map { it.product_id })
        assertEquals(20, list.products.size)

        // Switching the sort also reloads one page of 20, this time led by product 11.
        saved.ui.sortBar.getChildAt(0).performClick() // highest first, from the first page again
        run.settleUntil { list.products.first().product_id == 11 }
        assertEquals(20, list.products.size)

        // Swiping row 0 unsaves product 11 on the server and drops it from the list in place: 20
        // becomes 19.
        list.swipe(0)
        run.settle()
        assertEquals(19, list.products.size)
        assertTrue(11 !in savedIds() && 11 !in list.products.map { it.product_id })
    }
}
