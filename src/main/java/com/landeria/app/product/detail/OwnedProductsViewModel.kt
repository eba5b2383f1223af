/*
 * Loads the current user's owned products and deletes one of them, posting each outcome to its own
 * LiveData. Both calls first need a current user with a user_id; without one they return and post
 * nothing. Replies are routed through routeAsyncToUI before .value is set. A non-200 status and a
 * network error both post null, so observers must read null as a failure, not as an empty result.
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
import timber.log.Timber

class OwnedProductsViewModel : BaseViewModel() {

    var removedResponse: MutableLiveData<OSProduct> = MutableLiveData()
    var productsResponse: MutableLiveData<List<OSProduct>> = MutableLiveData()
    var dataAdapter: ProductResultsAdapter? = null

    fun apiGetOwnedProduct() {
        OSUserManager.currentUser?.let {
            // If there is no user_id, the function returns here, before any request is made.
            val userId = it.user_id?.toInt() ?: return

            API.productOwned(userId, page)
                    .routeAsyncToUI()
                    .subscribe({
                        // Any status other than 200 counts as a failure, including other 2xx
                        // codes.
                        if(it.code() != 200) {
                            productsResponse.value = null
                            return@subscribe
                        }

                        // Retrofit's body() can be null, so a 200 reply can still post null.
                        productsResponse.value = it.body()
                    }, {
                        log("searchProducts API failed")
                        productsResponse.value = null
                        Timber.e(it)
                    })
        }
    }

    fun apiDeleteProduct(product: OSProduct) {
        OSUserManager.currentUser?.let {
            val userId = it.user_id?.toInt() ?: return

            // The !! throws a NullPointerException before any request if the product has no
            // owned_info.
            API.deleteOwnedProduct(userId, product.product_id, product.owned_info!!.instance)
                    .routeAsyncToUI()
                    .subscribe({
                        if(it.code() != 200) {
                            removedResponse.value = null
                            return@subscribe
                        }

                        // This posts the same product object that was passed in, so the observer
                        // can find and remove that item.
                        removedResponse.value = product
                    }, {
                        // A network error posts null, as a non-200 status does.
                        removedResponse.value = null
                        log("apiDeleteProduct API failed")
                        Timber.e(it)
                    })
        }
    }
}
