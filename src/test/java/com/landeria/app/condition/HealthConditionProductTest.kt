/*
 * Robolectric journeys through the health-condition product screen. The condition is reached by
 * search or started directly, and a category is picked through the cover and subcategory screens.
 * The product names in the screen's adapter are then checked as the thumb buttons, ordering and
 * paging change them, with each check waiting through until for the expected state.
 */
package com.landeria.app.condition

import android.content.Intent
import android.view.View
import com.landeria.app.AppRun
import com.landeria.app.home.addProducts
import com.landeria.app.home.chooseDatabase
import com.landeria.app.home.health.HomeHealthFragment
import com.landeria.app.home.home
import com.landeria.app.home.pick
import com.landeria.app.home.search
import com.landeria.app.home.until
import com.landeria.app.model.HealthConditionDefinition
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.sendScrollNotice
import com.landeria.app.share.CoverCategoryActivity
import com.landeria.app.share.SubcategoryListActivity
import com.landeria.app.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J33: the products for a health condition, in a category picked through the picker. */
@RunWith(RobolectricTestRunner::class)
class HealthConditionProductTest {
    /**
     * The result is null until the screen's adapter exists, so waits can compare it to a list.
     */
    private fun HealthConditionProductActivity.names() = vm.dataAdapter?.items?.map { it.product_name }

    /** Picks the category at the end of [path] through the category picker. */
    private fun AppRun.pickCategory(screen: HealthConditionProductActivity, vararg path: String) {
        screen.ui.categryButton.performClick()
        until { top is CoverCategoryActivity && texts().contains(path[0]) }
        top.window.decorView.tap(path[0])
        for (level in path.drop(1)) {
            // The subcategory list fills after it opens, so each level waits for rows and for its
            // name to show.
            until { (top as? SubcategoryListActivity)?.ui?.listView?.adapter?.count ?: 0 > 0 && texts().contains(level) }
            (top as SubcategoryListActivity).ui.listView.pick(level)
        }
        // Identity with screen means every picker screen has finished and the condition screen is
        // back on top.
        until { top === screen }
    }

    private fun AppRun.eczema(): HealthConditionProductActivity {
        home()
        // Starts the screen straight from the top activity, with the condition it needs passed as
        // an extra.
        top.startActivity(Intent(top, HealthConditionProductActivity::class.java).putExtra("condition", HealthConditionDefinition(1, "Eczema")))
        until { top is HealthConditionProductActivity }
        return top as HealthConditionProductActivity
    }

    @Test fun aConditionsProductsWithAndWithoutItsIngredients() {
        val run = AppRun()
        val home = run.home()
        run.chooseDatabase(home, home.ui.menuHealthButton)
        home.search("ecz")
        run.until { (home.childFragmentManager.fragments.singleOrNull() as? HomeHealthFragment)?.keyword == "ecz" && run.texts().contains("Eczema") }
        home.view!!.tap("Eczema")
        run.until { run.top is HealthConditionProductActivity }
        val screen = run.top as HealthConditionProductActivity
        assertTrue(run.texts().contains("Eczema"))
        assertTrue(screen.ui.chooseCategoryTextView.isShown)
        // Until a category is picked, the prompt shows and the results stay hidden.
        assertFalse(screen.ui.resultView.isShown)

        run.pickCategory(screen, "Personal care", "Hair care", "Shampoo")
        run.until { screen.names() == listOf("Herbal Clean Shampoo") }
        assertTrue(screen.ui.resultView.isShown && !screen.ui.chooseCategoryTextView.isShown)
        assertEquals("Shampoo", screen.ui.categryButton.text)
        // The picker screens are gone, and two activities remain.
        assertEquals(2, run.stack.size)

        // Thumb down shows the category's other product list. Highest then reverses its order, and
        // thumb up brings back the first list.
        screen.ui.thumbDownButton.performClick()
        run.until { screen.names() == listOf("Fresh Mint Shampoo", "Gentle Daily Shampoo") }
        assertTrue(run.texts().contains("Highest"))
        screen.window.decorView.tap("Highest")
        run.until { screen.names() == listOf("Gentle Daily Shampoo", "Fresh Mint Shampoo") }
        screen.ui.thumbupButton.performClick()
        run.until { screen.names() == listOf("Herbal Clean Shampoo") }

        screen.ui.recyclerView.tap("Herbal Clean Shampoo")
        run.until { run.top is ProductDetailsActivity }
        // The tapped row opens its product's details, with the product id as an extra.
        assertEquals(2, run.top.intent.getIntExtra("product_id", -1))
    }

    @Test fun pagesLoadOnScrollToTheEnd() {
        val run = AppRun().signedIn()
        addProducts(25, "Scented cleaner", categoryId = 10, ingredients = "Water, Fragrance")
        val screen = run.eczema()
        run.pickCategory(screen, "Household", "Cleaners")
        screen.ui.thumbDownButton.performClick()
        run.until { screen.names()?.size == 20 }
        // A full page of 20 does not mark the end.
        assertFalse(screen.hasReachEnd)
        fun scrollToTheEnd() {
            screen.ui.scrollView.fullScroll(View.FOCUS_DOWN)
            // Without the notice, the screen's scroll listener never fires and no next page is
            // requested.
            screen.ui.scrollView.sendScrollNotice()
            // A count of 26 means one more page, of 6, was appended after the first 20.
            run.until { screen.names()?.size == 26 }
        }
        scrollToTheEnd()
        // The short second page marks the end.
        assertTrue(screen.hasReachEnd)

        // From page 2, a new order and then a new category each start again at page 1.
        screen.window.decorView.tap("Highest")
        run.until { screen.names() != null }
        // A new order reloads from page 1, giving 20 names and clearing the end flag.
        assertEquals(20, screen.names()!!.size)
        assertFalse(screen.hasReachEnd)
        scrollToTheEnd()
        run.pickCategory(screen, "Personal care", "Hair care", "Shampoo")
        // Waits until the 26 Cleaners rows are replaced. Shampoo then lists in Highest order, the
        // order picked earlier.
        run.until { screen.names()?.size != 26 }
        assertEquals(listOf("Gentle Daily Shampoo", "Fresh Mint Shampoo"), screen.names())
    }
}
