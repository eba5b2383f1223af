/*
 * Holds the product id for a detail screen and runs three requests against API for it: fetching
 * the product, saving it for the current user, and removing that saved entry. Every request needs
 * productId to be set first; when it is null, nothing is sent and neither the LiveData nor the
 * callback fires. Each reply is passed through routeAsyncToUI before subscribing. The fetched
 * product is published through productResponse, while save and delete report back through a
 * Boolean callback.
 */
package com.landeria.app.product.detail

import android.arch.lifecycle.MutableLiveData
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSProduct
import com.landeria.app.model.ProductIDOnly
import timber.log.Timber

class ProductDetailsViewModel : BaseViewModel() {
    /**
     * Observers get a null value whenever the fetch fails, whether from a non-200 status or an
     * error, so null means failure rather than "not loaded yet".
     */
    var productResponse: MutableLiveData<OSProduct> = MutableLiveData()
    var productId: Int? = null

    fun apiGetProductDetails() {
        productId?.also {
            API.getProduct(it).routeAsyncToUI()
                .subscribe(
                    { result ->
                        if (result.code() != 200) {
                            // Only status 200 counts as success, so any other code, including
                            // another 2xx, posts null.
                            productResponse.value = null
                        } else {
                            productResponse.value = result.body()
                        }
                    },
                    { error ->
                        productResponse.value = null
                        Timber.e(error)
                    }
                )
        }
    }

    fun apiSaveProduct(callback: (success: Boolean) -> Unit) {
        productId?.also {
            // A current user with a non-null user_id is required: if either is null, the !! throws
            // before any request is made.
            API.saveProduct(OSUserManager.currentUser?.user_id!!, ProductIDOnly(it)).routeAsyncToUI()
                .subscribe(
                    { result ->
                        if (result.code() != 200) {
                            callback(false)
                        } else {
                            // The callback gets true only for exactly 200, and false for any other
                            // status or an error.
                            callback(true)
                        }
                    },
                    { error ->
                        callback(false)
                        Timber.e(error)
                    }
                )
        }
    }

    fun apiDeleteSavedProduct(callback: (success: Boolean) -> Unit) {
            productId?.also {
                // Like the save call, this throws when there is no current user or no user_id.
                API.deleteSavedProduct(OSUserManager.currentUser!!.user_id!!, it).routeAsyncToUI()
                    .subscribe(
                        { result ->
                            if (result.code() != 200) {
                                callback(false)
                            } else {
                                callback(true)
                            }
                        },
                        { error ->
                            callback(false)
                            Timber.e(error)
                        }
                    )
            }
    }
}
