/*
 * Holds the state for one owned product and sends it to the add or edit API. The screen sets
 * productId and ownedInfo, then calls apiAddProductNotes or apiEditProductNotes. Each call
 * publishes its result through apiResponse: the response body on HTTP 200, otherwise null, so
 * observers must treat null as failure.
 */
package com.landeria.app.product.owned.ownedEdit

import android.arch.lifecycle.MutableLiveData
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSProduct
import com.landeria.app.utils.log

class OwnedEditViewModel : BaseViewModel() {

    var apiResponse = MutableLiveData<OSProduct>()
    var productId = 0
    var productName = ""

    var ownedInfo : OSProduct.OSProductOwnedInfo? = null

    fun apiAddProductNotes() {
        // When ownedInfo is null nothing is sent and apiResponse is left unchanged. A missing
        // current user sends user id 0.
        ownedInfo?.let { it ->
            API.addOwnedProduct(OSUserManager.currentUser?.user_id ?: 0, productId, it).routeAsyncToUI()
                .subscribe ({ response ->
                if (response.code() != 200) {
                    // Any code other than 200, including other 2xx codes, is reported as null.
                    apiResponse.value = null
                } else {
                    apiResponse.value = response.body()
                }
            }, {
                log("add owned product api fail")
                apiResponse.value = null
            })
        }
    }

    fun apiEditProductNotes() {
        // Editing also passes ownedInfo's instance to the API along with the rest of the info.
        ownedInfo?.let { it ->
            API.editOwnedProduct(OSUserManager.currentUser?.user_id ?: 0, productId, it.instance, it).routeAsyncToUI()
                .subscribe ({ response ->
                if (response.code() != 200) {
                    apiResponse.value = null
                } else {
                    apiResponse.value = response.body()
                }
            }, {
                log("edit owned product api fail")
                apiResponse.value = null
            })
        }
    }
}
