/*
 * Checks the reviews tab of a product's details screen and the review form it opens. The first
 * test traces the form's rule for enabling Post and waits for the tab to reload after the form
 * closes. The second test removes the active network through Robolectric's ConnectivityManager
 * shadow, so posting fails. The form then stays open with a dialog, and the server still holds no
 * review for product 4.
 */
package com.landeria.app.product.detail.tab_review

import android.content.Context
import android.net.ConnectivityManager
import com.landeria.app.api.API
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.product.day
import com.landeria.app.product.details
import com.landeria.app.product.freshRun
import com.landeria.app.product.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Instant

/** J24b the reviews tab and J25 the review form. */
@RunWith(RobolectricTestRunner::class)
class ProductReviewsTest {
    @Test fun aReviewNeedsStarsAndTextAndTheTabReloadsAfterPosting() {
        val run = freshRun()
        val d = run.details(4)
        // Tab 1 is the reviews tab, and product 4 starts with no reviews, hence "Overall rating:
        // 0".
        d.ui.tab.getTabAt(1)!!.select()
        run.settle()
        val reviews = d.reviewTab
        assertEquals("Overall rating: 0", reviews.ui.ratingTextView.text.toString())
        reviews.ui.reviewButton.performClick()
        val form = run.settle() as ProductReviewFormActivity
        val post = form.ui.postButton
        // Post needs both a nonzero star rating and nonempty text. The next steps set each alone,
        // then both, then drop the stars back to 0 to show every condition is checked.
        assertFalse(post.isEnabled)
        form.ui.scaleRatingBar.rating = 4f
        assertFalse(post.isEnabled)
        form.ui.reviewTextArea.setText("Leaves hair soft")
        assertTrue(post.isEnabled)
        form.ui.scaleRatingBar.rating = 0f
        assertFalse(post.isEnabled)
        form.ui.scaleRatingBar.rating = 4f
        post.performClick()
        // Waits for two things: the form has finished so the details screen is on top, and the
        // tab's reviews response holds exactly one rating, meaning the reload has landed.
        run.settleUntil { run.top is ProductDetailsActivity && reviews.vm.reviewsResponse.value?.ratings?.size == 1 }
        assertEquals("Overall rating: 4", reviews.ui.ratingTextView.text.toString())
        // The byline's date is built with the same day helper from the current epoch second, so
        // expected and shown text come from one formatter.
        assertEquals(listOf("By Tester on ${day(Instant.now().epochSecond)}", "Leaves hair soft"), texts(reviews.ui.recyclerView))
    }

    @Test fun offlineThePostShowsTheNetworkError() {
        val run = freshRun()
        // The review button is reached through reviewTab without selecting tab 1 first.
        run.details(4).reviewTab.ui.reviewButton.performClick()
        val form = run.settle() as ProductReviewFormActivity
        form.ui.scaleRatingBar.rating = 2f
        form.ui.reviewTextArea.setText("Too strong")
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device look offline to any check made through
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null)
        form.ui.postButton.performClick()
        run.settle()
        // The error dialog is showing and the form is still on top. The server's reviews for
        // product 4 are empty, so nothing was stored.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(ProductReviewFormActivity::class.java, run.top.javaClass)
        assertTrue(API.getReviews(4, 1).blockingFirst().body()!!.ratings.isEmpty())
    }
}
