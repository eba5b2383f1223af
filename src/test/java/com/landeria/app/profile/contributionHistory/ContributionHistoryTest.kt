/*
 * Checks contribution history reached from the Profile tab. After 21 contributions the points
 * total and the tier alphas change, the history lists newest first in pages of 20, and a row opens
 * that product's details. A second test opens history with no contributions and expects the empty
 * state.
 */
package com.landeria.app.profile.contributionHistory

import com.landeria.app.product.contribute
import com.landeria.app.product.freshRun
import com.landeria.app.product.loaded
import com.landeria.app.product.row
import com.landeria.app.product.tab
import com.landeria.app.profile.ProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J29 contribution history, reached from the Profile tab whose tier follows the points (J23). */
@RunWith(RobolectricTestRunner::class)
class ContributionHistoryTest {
    @Test fun historyIsPagedNewestFirstAndOpensTheDetails() {
        val run = freshRun()
        // Creates 21 contributions named "Contribution 0" through "Contribution 20", as the first
        // and last rows below show.
        contribute(21, "Contribution", 5)
        run.launch()
        val ui = (run.tab(4) as ProfileFragment).ui
        assertEquals("440 PT", ui.pointTips.pointTextView.text.toString()) // 20 + 21 × 20
        // At 440 points the rising star label is fully opaque, while guru stays at half alpha.
        assertEquals(listOf(1f, 0.5f), listOf(ui.risingStarTextView.alpha, ui.guruTextView.alpha))
        ui.historyButton.performClick()
        // Waits for the first page of 20, which is led by the newest, "Contribution 20".
        val history = run.settleUntil { (run.top as? ContributionHistoryActivity)?.adapter?.itemCount == 20 } as ContributionHistoryActivity
        assertEquals("Contribution 20", history.adapter.items.first().product_name)
        val list = history.ui.superRecyclerView.recyclerView
        list.scrollToPosition(19)
        // Scrolling to row 19 loads page 2, holding the one remaining item, "Contribution 0".
        run.settleUntil { history.adapter.itemCount > 20 }
        assertEquals("Contribution 0", history.adapter.items.last().product_name)
        assertEquals(21, history.adapter.itemCount)
        list.scrollToPosition(0)
        run.settle()
        list.row(0).performClick()
        assertEquals("Contribution 20", run.loaded().ui.titleTextView.text.toString())
    }

    @Test fun noContributionsShowTheEmptyState() {
        val run = freshRun()
        run.launch()
        (run.tab(4) as ProfileFragment).ui.historyButton.performClick()
        // Waits for the response itself rather than an item count, because an empty result never
        // produces rows.
        val history = run.settleUntil { (run.top as? ContributionHistoryActivity)?.vm?.productsResponse?.value != null } as ContributionHistoryActivity
        assertTrue(history.ui.noResultView.isShown)
        assertTrue(run.texts().contains("You have not contributed yet."))
    }
}
