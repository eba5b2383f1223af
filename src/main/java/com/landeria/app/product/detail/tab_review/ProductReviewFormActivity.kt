/*
 * Runs the review-writing screen. It builds the layout from ProductReviewFormUI, stores the
 * product id from the intent in the view model, and keeps the post button disabled and dimmed
 * until the widgets hold both a rating above zero and some text. Rating changes and text changes
 * both call checkComplete, which works out the button state again from the current widgets each
 * time. A post turns the form into an OSRating, and a successful post returns RESULT_OK to the
 * caller and finishes.
 */
package com.landeria.app.product.detail.tab_review

import android.os.Bundle
import com.jakewharton.rxbinding2.widget.RxTextView
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSRating
import io.reactivex.rxkotlin.addTo
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.setContentView

class ProductReviewFormActivity : BaseVmActivity<ProductReviewFormViewModel>() {

    lateinit var ui: ProductReviewFormUI

    companion object {
        const val INTENT_POST_REVIEW = 1001
    }

    override fun setupUI() {
        super.setupUI()
        ui = ProductReviewFormUI()
        ui.setContentView(this)
    }

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        setupViewModel(ProductReviewFormViewModel::class.java)

        // With no "product_id" extra the view model gets -1; nothing here checks for it.
        vm.productId = intent.getIntExtra("product_id", -1)

        // The form starts empty, so posting is off until checkComplete sees a rating and text.
        ui.postButton.isEnabled = false
        ui.postButton.alpha = 0.5f

        // Star rating
        ui.scaleRatingBar.setOnRatingChangeListener { _, _ ->
            checkComplete()
        }

        // Text area
        RxTextView.afterTextChangeEvents(ui.reviewTextArea)
                .distinctUntilChanged()
                .subscribe {
                    checkComplete()
                }
                .addTo(disposeBag)

        // Action
        ui.postButton.onClick {
            if (isNetworkAvailable()) {
                // Text is trimmed only here; checkComplete tests the untrimmed text.
                val reviewText = ui.reviewTextArea.text.trim().toString()
                // The bar's step size is 1, so ratings are whole numbers, e.g. 4.0f becomes 4.
                val ratingValue = ui.scaleRatingBar.rating.toInt()
                // Both !! operators throw if there is no current user or it has no user_id.
                val review = OSRating(reviewText, ratingValue, OSUserManager.currentUser!!.user_id!!)
                vm.apiPostReview(review) { success ->
                    if (success) {
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        showNetworkErrorWithRetry {
                            // A retry runs the whole click handler again, so it rechecks the
                            // network and reads the current field values.
                            ui.postButton.callOnClick()
                        }
                    }
                }
            } else {
                showNetworkError()
            }
        }
    }

    // MARK: Private

    private fun checkComplete() {
        if (ui.scaleRatingBar.rating > 0 && ui.reviewTextArea.text.isNotEmpty()) {
            ui.postButton.isEnabled = true
            ui.postButton.alpha = 1f
        } else {
            ui.postButton.isEnabled = false
            ui.postButton.alpha = 0.5f
        }
    }

}
