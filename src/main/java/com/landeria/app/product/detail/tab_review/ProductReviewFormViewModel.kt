/*
 * Submits a rating for the product in productId and reports the outcome through the callback: true
 * only for an HTTP 200 response, false for any other code or a failed request, which is also
 * logged.
 */
package com.landeria.app.product.detail.tab_review

import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.OSRating
import timber.log.Timber

class ProductReviewFormViewModel : BaseViewModel() {
    var productId: Int? = null

    fun apiPostReview(rating: OSRating, callback: (Boolean) -> Unit) {
        // productId must be set before this call; the !! throws if it is still null.
        API.postReviews(productId!!, rating).routeAsyncToUI()
                .subscribe({
                    if (it.code() == 200) {
                        callback(true)
                    } else {
                        callback(false)
                    }
                }, {
                    callback(false)
                    Timber.e(it)
                })
    }
}
