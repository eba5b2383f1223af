/*
 * Tests search on Home: live suggestions while typing, the Search key that opens a results page,
 * the database menu that changes what both look up, the no-match path to contributing a product,
 * and speech input. Suggestions show in home.ui.superRecyclerView inside suggestSearchView. The
 * Search key hides them and puts a results page, whose keyword is the query, in Home's child
 * fragment manager. Every step polls with run.until, since requests and delayed posts finish
 * asynchronously.
 */
package com.landeria.app.home

import android.text.Spanned
import android.text.style.StyleSpan
import com.landeria.app.AppRun
import com.landeria.app.base.MainActivity
import com.landeria.app.condition.HealthConditionProductActivity
import com.landeria.app.home.product.HomeIngredientFragment
import com.landeria.app.home.product.HomeProductFragment
import com.landeria.app.ingredient.IngredientDetailActivity
import com.landeria.app.model.HealthConditionDefinition
import com.landeria.app.product.create.ProductCreateActivity
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.tap
import com.landeria.app.textView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J14: search on Home, with suggestions, the database menu and speech input. */
@RunWith(RobolectricTestRunner::class)
class HomeSearchTest {

    @Test fun suggestionsOpenAProductAndSearchShowsTheResults() {
        val run = AppRun()
        val home = run.home()
        val list = home.ui.superRecyclerView
        home.ui.searchBar.searchField.setText("sham")
        // Typing alone, without the Search key, brings up suggestions; three products match
        // "sham".
        run.until { home.ui.suggestSearchView.isShown && list.adapter?.itemCount == 3 }
        val title = list.textView("Fresh Mint Shampoo").text as Spanned
        // The title carries exactly one StyleSpan, over the matched part; single() fails if there
        // is none or there are several.
        val bold = title.getSpans(0, title.length, StyleSpan::class.java).single()
        // The bold run keeps the title's own case, "Sham" in "Fresh Mint Shampoo", though the
        // query was lower case.
        assertEquals("Sham", title.substring(title.getSpanStart(bold), title.getSpanEnd(bold)))

        list.tap("Fresh Mint Shampoo")
        run.until { run.top is ProductDetailsActivity }
        assertEquals(3, run.top.intent.getIntExtra("product_id", -1))
        // Finishing the details screen returns to Main, so the same Home is searched next.
        run.top.finish()
        run.until { run.top is MainActivity }

        home.search("sham")
        // After the Search key the suggestions must be hidden and the results page must carry the
        // keyword.
        run.until { !home.ui.suggestSearchView.isShown && (home.childFragmentManager.fragments.single() as? HomeProductFragment)?.keyword == "sham" }
        val page = home.childFragmentManager.fragments.single() as HomeProductFragment
        run.until { page.vm.dataAdapter?.items?.size == 3 }
        assertEquals(listOf("Herbal Clean Shampoo", "Gentle Daily Shampoo", "Fresh Mint Shampoo"), page.vm.dataAdapter!!.items.map { it.product_name })
    }

    @Test fun theDatabaseMenuChoosesWhatIsSuggestedAndSearched() {
        val run = AppRun()
        val home = run.home()
        val list = home.ui.superRecyclerView
        // With the ingredient database chosen, both suggestions and results list ingredients, and
        // a tap opens IngredientDetailActivity.
        run.chooseDatabase(home, home.ui.menuIngredientButton)
        run.until { home.childFragmentManager.fragments.singleOrNull() is HomeIngredientFragment }
        home.ui.searchBar.searchField.setText("sodium")
        run.until { home.ui.suggestSearchView.isShown && list.adapter?.itemCount == 2 }
        list.tap("Sodium Hypochlorite")
        run.until { run.top is IngredientDetailActivity }
        assertEquals(11, run.top.intent.getIntExtra("ingredient_id", -1))
        run.top.finish()
        run.until { run.top is MainActivity }
        home.search("sodium")
        // A second match is checked as well as the keyword, since the page takes the keyword
        // before its rows load.
        run.until { (home.childFragmentManager.fragments.single() as? HomeIngredientFragment)?.keyword == "sodium" && run.texts().contains("Sodium Laureth Sulfate") }

        // After the switch to health conditions, "ecz" suggests a single condition, which opens
        // HealthConditionProductActivity.
        run.chooseDatabase(home, home.ui.menuHealthButton)
        home.ui.searchBar.searchField.setText("ecz")
        run.until { home.ui.suggestSearchView.isShown && list.adapter?.itemCount == 1 }
        list.tap("Eczema")
        run.until { run.top is HealthConditionProductActivity }
        assertEquals(HealthConditionDefinition(1, "Eczema"), run.top.intent.getParcelableExtra<HealthConditionDefinition>("condition"))
    }

    @Test fun anEmptyQueryDoesNothingAndNoMatchOffersToContribute() {
        val run = AppRun()
        val home = run.home()
        val page = home.childFragmentManager.fragments.single()
        // An empty query is submitted. The identity check below shows that the very same fragment
        // instance remains, not just one of the same type.
        home.search("")
        run.pass()
        assertTrue(page === home.childFragmentManager.fragments.single())

        // A query with no match shows noResultView together with a contribute button, which opens
        // ProductCreateActivity.
        home.ui.searchBar.searchField.setText("zzz")
        run.until { home.ui.noResultView.isShown }
        assertTrue(home.ui.contributeButton.isShown)
        home.ui.contributeButton.performClick()
        run.until { run.top is ProductCreateActivity }
    }

    @Test fun speechFillsTheSearch() {
        val run = AppRun()
        val home = run.home()
        // Of the two phrases handed to the speech button, the field takes "cola", the first one,
        // and suggestions run on it.
        run.speak(home.ui.searchBar.speechButton, "cola", "coal")
        run.until { home.ui.suggestSearchView.isShown && home.ui.superRecyclerView.adapter?.itemCount == 1 }
        assertEquals("cola", home.ui.searchBar.searchField.text.toString())
        assertTrue(run.texts().contains("Cola Zero"))
        assertFalse(home.ui.noResultView.isShown)
    }
}
