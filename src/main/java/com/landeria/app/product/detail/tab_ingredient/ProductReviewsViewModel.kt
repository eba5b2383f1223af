/*
 * Fetches a product's reviews and publishes them through LiveData. apiGetReviews requests them
 * using the page value inherited from the base view model. It then writes the response body on
 * success, or null on any other status or error, so observers treat null as the single no-data
 * signal.
 */
package com.landeria.app.product.detail.tab_ingredient

import android.arch.lifecycle.MutableLiveData

import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.OSResponse
import com.landeria.app.product.detail.tab_review.ProductReviewsAdapter

import timber.log.Timber

class ProductReviewsViewModel :BaseViewModel(){
    var reviewsResponse : MutableLiveData<OSResponse.RatingResponse> = MutableLiveData()
    var dataAdapter : ProductReviewsAdapter? = null

    fun apiGetReviews(productId :Int){
        API.getReviews(productId,page)
               .routeAsyncToUI()
               .subscribe(
                       { response ->
                           if (response.code() == 200){
                               reviewsResponse.value = response.body()
                           }else {
                               reviewsResponse.value = null
                           }

                       },
                       {
                           error ->
                           Timber.e(error)
                           // Assigning value directly, rather than posting it, requires this
                           // callback to run on the main thread.
                           reviewsResponse.value = null
                       }
               )
    }
}
