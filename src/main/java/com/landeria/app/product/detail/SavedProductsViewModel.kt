/*
 * Fetches and deletes the current user's saved products through API and posts each outcome to
 * LiveData for the screen to observe. Both calls do nothing when there is no current user or
 * user_id. An HTTP 200 posts the list or the removed product. Any other code or a failed request
 * posts null, so observers must treat null as failure.
 */
package com.landeria.app.product.detail

import android.arch.lifecycle.MutableLiveData

import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSProduct
import com.landeria.app.product.list.ProductResultsAdapter
import com.landeria.app.utils.log

import io.reactivex.functions.Consumer

import timber.log.Timber

class SavedProductsViewModel : BaseViewModel() {
    var dataAdapter: ProductResultsAdapter? = null
    var removedResponse = MutableLiveData<OSProduct>()
    var productsResponse = MutableLiveData<List<OSProduct>>()

    /**
     * Assigning sortBy stores the value and immediately refetches, so every change of order
     * triggers a network call.
     */
    var sortBy = OSProduct.Sorting.RatingAsc
        set(value) {
            field = value
            apiGetSavedProduct()
        }

    fun apiGetSavedProduct() {
        OSUserManager.currentUser?.user_id?.toInt()?.let {
            // sortBy.str is passed as the sort parameter and page as the page number.
            API.productSaved(it, page, sortBy.str).routeAsyncToUI()
                    .subscribe(Consumer { response ->
                        productsResponse.value = when (response.code()) {
                            // Only a 200 posts a body; other codes post null, just like the error
                            // path.
                            200 -> response.body()
                            else -> null
                        }
                    }, Consumer {
                        log("searchProducts API failed")
                        productsResponse.value = null
                        Timber.e(it)
                    })
        }
    }

    fun apiDeleteProduct(product: OSProduct) {
        OSUserManager.currentUser?.user_id?.toInt()?.let {
            API.deleteSavedProduct(it, product.product_id).routeAsyncToUI()
                    .subscribe(Consumer { response ->
                        removedResponse.value = when (response.code()) {
                            // The removed product is echoed back so the observer knows which item
                            // to drop from its list.
                            200 -> product
                            else -> null
                        }
                    }, Consumer {
                        log("apiDeleteProduct API failed")
                        Timber.e(it)
                        removedResponse.value = null
                    })
        }
    }
}
