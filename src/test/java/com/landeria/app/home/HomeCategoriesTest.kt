/*
 * Drives the Home category grid end to end: from the product page through its Categories link,
 * down two subcategory lists, to a leaf's product results. Each step waits with run.until for the
 * new top activity and its adapter count, because the lists load asynchronously. It then checks
 * the rows, the titles shown and the category that the leaf passes on in its intent.
 */
package com.landeria.app.home

import android.support.v7.widget.GridLayoutManager
import com.landeria.app.AppRun
import com.landeria.app.home.category.HomeCategoryFragment
import com.landeria.app.model.OSCategory
import com.landeria.app.product.list.ProductResultsActivity
import com.landeria.app.share.SubcategoryListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J18: the category grid on Home, its sub-levels, and a leaf leading to its products. */
@RunWith(RobolectricTestRunner::class)
class HomeCategoriesTest {
    /**
     * Reads the names in the list's adapter, in adapter order, by casting each item to OSCategory.
     * It throws if any item is of another type.
     */
    private fun SubcategoryListActivity.rows() = (0 until ui.listView.adapter.count).map { (ui.listView.adapter.getItem(it) as OSCategory).name }

    @Test fun theGridLeadsDownTheLevelsToALeafsProducts() {
        val run = AppRun()
        val home = run.home()
        run.category(home, "Personal care")
        val grid = (home.childFragmentManager.fragments.single() as HomeCategoryFragment).ui.recyclerView
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(3, grid.adapter!!.itemCount)
        // Waits until the first subcategory list is on top and its adapter holds both children, so
        // rows() below reads the full list.
        run.until { run.top is SubcategoryListActivity && (run.top as SubcategoryListActivity).ui.listView.adapter?.count == 2 }
        val first = run.top as SubcategoryListActivity
        assertEquals(listOf("Hair care", "Skin care"), first.rows())
        assertTrue(run.texts().contains("Personal care"))

        first.ui.listView.pick("Hair care")
        // The identity check against first keeps the wait from passing on the earlier list, whose
        // adapter also has two rows.
        run.until { run.top !== first && (run.top as SubcategoryListActivity).ui.listView.adapter?.count == 2 }
        assertEquals(listOf("Shampoo", "Conditioner"), (run.top as SubcategoryListActivity).rows())
        (run.top as SubcategoryListActivity).ui.listView.pick("Conditioner")
        run.until { run.top is ProductResultsActivity && run.texts().contains("Silk Repair Conditioner") }
        // The leaf's OSCategory travels as a parcelable under the category extra, and its id is
        // checked here.
        assertEquals(6, run.top.intent.getParcelableExtra<OSCategory>("category").id)
        assertTrue(run.texts().contains("Conditioner"))
        // Counts the activities still open, so each list level stays on the stack beneath the next
        // one.
        assertEquals(4, run.stack.size)
    }
}
