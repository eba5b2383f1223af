/*
 * Checks Home's three results pages, one for each database: products, ingredients and health
 * conditions. Each flow starts from run.home(), searches, then polls until the single child
 * fragment of HomeFragment holds the expected rows. It then follows a row tap to the activity that
 * opens and reads that activity's intent extras. The rating-badge test builds
 * ProductResultsAdapter directly and binds rows by hand, with no running app.
 */
package com.landeria.app.home

import android.graphics.drawable.ColorDrawable
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.widget.FrameLayout
import android.widget.TextView
import com.landeria.app.AppRun
import com.landeria.app.R
import com.landeria.app.base.MainActivity
import com.landeria.app.condition.HealthConditionProductActivity
import com.landeria.app.home.category.HomeCategoryFragment
import com.landeria.app.home.health.HomeHealthFragment
import com.landeria.app.home.main.HomeFragment
import com.landeria.app.home.product.HomeIngredientFragment
import com.landeria.app.home.product.HomeProductFragment
import com.landeria.app.ingredient.IngredientDetailActivity
import com.landeria.app.model.HealthConditionDefinition
import com.landeria.app.model.OSProduct
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.product.list.ProductResultsAdapter
import com.landeria.app.tap
import com.landeria.app.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J15–J17: the product, ingredient and health-condition results pages of Home. */
@RunWith(RobolectricTestRunner::class)
class HomeResultsTest {
    /**
     * The single child fragment of Home is the current page; single() throws if Home holds none or
     * several.
     */
    private fun HomeFragment.page() = childFragmentManager.fragments.single()

    @Test fun productResultsAreSortedPagedAndLeadOn() {
        val run = AppRun()
        val home = run.home()
        // Twenty-five matching products are more than one page, so paging can be seen.
        addProducts(25, "Paging item")
        home.search("paging item")
        // The first load is expected to stop at 20 of the 25 matches, and hasReachEnd stays false
        // until the rest arrive.
        run.until { (home.page() as? HomeProductFragment)?.vm?.dataAdapter?.items?.size == 20 }
        val page = home.page() as HomeProductFragment
        assertFalse(page.hasReachEnd)
        // Scrolling to index 19, the last loaded row, makes the page fetch the remaining 5, after
        // which hasReachEnd turns true.
        page.ui.superRecyclerView.recyclerView.scrollToPosition(19)
        run.until { page.vm.dataAdapter!!.items.size == 25 }
        assertTrue(page.hasReachEnd)
        // Expects the order 1 to 25, so "Paging item 10" comes after 9, not after 1 as a plain
        // text sort would place it.
        assertEquals((1..25).map { "Paging item $it" }, page.vm.dataAdapter!!.items.map { it.product_name })

        page.ui.superRecyclerView.recyclerView.scrollToPosition(0)
        run.until { run.texts().contains("Paging item 1") }
        // Clicks the first visible "?" text in the list. That opens a popup window, which
        // Robolectric's latestPopupWindow then returns.
        page.ui.superRecyclerView.views().filterIsInstance<TextView>().first { it.isShown && it.text == "?" }.performClick()
        val legend = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(legend.isShowing)
        legend.dismiss()
        page.ui.superRecyclerView.tap("Paging item 1")
        run.until { run.top is ProductDetailsActivity }
        // The tapped row passes its product id in the product_id extra; -1 would mean the extra is
        // missing.
        assertEquals(13, run.top.intent.getIntExtra("product_id", -1))
        run.top.finish()
        run.until { run.top is MainActivity }

        // Back on Main, the page's Categories button swaps Home's child fragment for the category
        // grid, which must report its top level.
        page.ui.categoryButton.performClick()
        run.until { home.page() is HomeCategoryFragment && run.texts().contains("Personal care") }
        assertTrue((home.page() as HomeCategoryFragment).isAtHomeView)
    }

    @Test fun theRatingBadgeIsColouredByTheRating() {
        val context = RuntimeEnvironment.getApplication()
        // Only the rating varies between products. It is typed Any so that both numbers and the
        // "?" string can be passed.
        fun product(rating: Any) = OSProduct(null, null, null, 0, "", null, "C", rating, 1, "p", null, null)
        // The values sit on both sides of each colour band: 0 and 1 green, 2 and 4 blue, 5 and 7
        // orange, 8 and 10 red, and 11 or a non-number grey.
        val ratings = listOf<Any>(0.0, 1.0, 2.0, 4.0, 5.0, 7.0, 8.0, 10.0, 11.0, "?")
        val adapter = ProductResultsAdapter(context, ratings.map { product(it) })
        val colours = ratings.indices.map { i ->
            val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
            adapter.onBindViewHolder(holder, i)
            (holder.view.findViewById<TextView>(adapter.ratingResId).background as ColorDrawable).color
        }
        // Resolves a colour resource to its ARGB value so it can be compared with
        // ColorDrawable.color.
        fun c(id: Int) = ContextCompat.getColor(context, id)
        assertEquals(listOf(R.color.rating_green, R.color.rating_green, R.color.rating_blue, R.color.rating_blue, R.color.rating_orange,
                R.color.rating_orange, R.color.rating_red, R.color.rating_red, R.color.rating_grey, R.color.rating_grey).map { c(it) }, colours)
    }

    @Test fun ingredientResultsOpenTheIngredient() {
        val run = AppRun()
        val home = run.home()
        // Choosing the ingredient database first makes the Search key open HomeIngredientFragment
        // instead of the product page.
        run.chooseDatabase(home, home.ui.menuIngredientButton)
        home.search("sodium")
        // Waits on the keyword and on a shown name both, since the fragment can exist before its
        // rows arrive.
        run.until { (home.page() as? HomeIngredientFragment)?.keyword == "sodium" && run.texts().contains("Sodium Hypochlorite") }
        assertEquals(2, (home.page() as HomeIngredientFragment).vm.dataAdapter!!.items.size)
        (home.page() as HomeIngredientFragment).ui.superRecyclerView.tap("Sodium Hypochlorite")
        run.until { run.top is IngredientDetailActivity }
        assertEquals(11, run.top.intent.getIntExtra("ingredient_id", -1))
    }

    @Test fun conditionResultsOpenItsProductsAndTheirCoachMarkShowsOnce() {
        val run = AppRun()
        val home = run.home()
        val prefs = PreferenceManager.getDefaultSharedPreferences(home.activity)
        val mark = "Tap a health condition to see related products"
        // The text is typed before the switch to health conditions, and the wait below expects the
        // new page to take it as its keyword.
        home.ui.searchBar.searchField.setText("ecz")
        run.chooseDatabase(home, home.ui.menuHealthButton)
        // Also waits until the tutorial_home_health preference reads true before the coach mark is
        // counted.
        run.until { (home.page() as? HomeHealthFragment)?.keyword == "ecz" && prefs.getBoolean("tutorial_home_health", false) }
        assertEquals(1, run.texts().count { it == mark })

        // A second search, with the preference now set, must not add another coach mark. pass()
        // gives delayed posts time to run before the count.
        home.search("e")
        run.until { (home.page() as? HomeHealthFragment)?.vm?.dataAdapter?.items?.size == 4 }
        run.pass()
        assertEquals(1, run.texts().count { it == mark })
        (home.page() as HomeHealthFragment).ui.superRecyclerView.tap("Diabetes")
        run.until { run.top is HealthConditionProductActivity }
        // The tapped condition is passed on as a parcelable under the condition extra.
        assertEquals(HealthConditionDefinition(4, "Diabetes"), run.top.intent.getParcelableExtra<HealthConditionDefinition>("condition"))
    }
}
