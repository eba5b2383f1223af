/*
 * Holds the category, keyword and sort that a product search runs with, and publishes each page of
 * results through productsResponse. page comes from BaseViewModel, and dataAdapter keeps the
 * list's adapter between calls.
 */
package com.landeria.app.product.list

import android.arch.lifecycle.MutableLiveData

import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.OSProduct
import com.landeria.app.utils.log

import io.reactivex.rxkotlin.addTo

import timber.log.Timber

class ProductResultsViewModel : BaseViewModel() {
    var categoryId: Int? = null
    var keyword: String? = null
    var sortBy = OSProduct.Sorting.RatingAsc

    /**
     * Null means the request failed; a 200 reply with an empty body also posts null.
     */
    var productsResponse = MutableLiveData<List<OSProduct>>()

    var dataAdapter: ProductResultsAdapter? = null

    /**
     * Products of the category matching the keyword, one page at a time. Anything but a 200 reply
     * posts null.
     */
    fun apiSearchProducts() {
        // sortBy is sent as its str form.
        API.searchProducts(categoryId, keyword, page, sortBy.str)
                .routeAsyncToUI()
                .subscribe({
                    productsResponse.value = if (it.code() == 200) it.body() else null
                }, {
                    log("apiSearchProducts API Failed")
                    Timber.e(it)
                    // Errors post null as well, so observers cannot tell them apart from a non-200
                    // reply.
                    productsResponse.value = null
                })
                .addTo(disposeBag)
    }
}
