/*
 * Requests one page of products that match keyword, sorted by RatingAsc, and publishes the result
 * through productsResponse. The page number comes from the base class.
 */
package com.landeria.app.home.product

import android.arch.lifecycle.MutableLiveData

import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.OSProduct
import com.landeria.app.product.list.ProductResultsAdapter
import com.landeria.app.utils.log

import timber.log.Timber

class HomeProductViewModel: BaseViewModel() {
    var keyword: String? = null

    var productsResponse = MutableLiveData<List<OSProduct>>()

    var dataAdapter: ProductResultsAdapter? = null

    fun apiLoadProducts() {
        // On page 1 the old list is cleared first, so observers get null and then the new results.
        if (page == 1) productsResponse.value = null

        API.searchProducts(null, keyword, page, OSProduct.Sorting.RatingAsc.str)
                .routeAsyncToUI()
                .subscribe({ response ->
                    when (response.code()) {
                        // Only an HTTP 200 publishes the body. Any other code, or a failed
                        // request, publishes null, just as a page-1 reset does.
                        200 -> {
                            productsResponse.value = response.body()
                        }
                        else -> {
                            productsResponse.value = null
                        }
                    }
                }, {
                    productsResponse.value = null
                    log("searchHealthConditions API Failed")
                    Timber.e(it)
                })
    }
}
