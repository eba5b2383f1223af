/*
 * Loads alternative products one page at a time and posts each page to productsResponse for the
 * fragment to show. The loading flag is true only while a request runs. The adapter, end flag and
 * page values are kept here and outlive the fragment's view.
 */
package com.landeria.app.product.detail.tab_ingredient

import android.arch.lifecycle.MutableLiveData
import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.OSProduct
import com.landeria.app.product.list.ProductResultsAdapter
import timber.log.Timber
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI

class ProductAlternateViewModel: BaseViewModel() {
    var productsResponse: MutableLiveData<List<OSProduct>> = MutableLiveData()
    var dataAdapter: ProductResultsAdapter? = null
    var hasEnded: Boolean = false
    var loading: Boolean = false
    var lastLoadedPage: Int = 1

    fun apiSearchAlternateProducts(productId: Int) {
        // Both this method and the fragment's observer write lastLoadedPage.
        lastLoadedPage = page
        loading = true
        API.searchAlternativeProducts(productId, page)
                .routeAsyncToUI()
                .subscribe({
                    // Responses other than 200 post nothing, clear loading and step the page back,
                    // so the next load more asks for the same page again.
                    if (it.code() == 200) {
                        productsResponse.value = it.body()
                    } else previousPage()
                    loading = false
                }, {
                    // A failed call steps the page back like a non-200 response does, then posts
                    // null, which the fragment's observer ignores.
                    previousPage()
                    loading = false
                    Timber.e(it)
                    productsResponse.value = null
                })
    }

}
