/*
 * Looks up a product by its scanned barcode and publishes the result in barcodeResponse. Observers
 * get the product on a 200 reply, and null on any other status or on an error.
 */
package com.landeria.app.scan

import android.arch.lifecycle.MutableLiveData
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.OSProduct

class ScannerViewModel : BaseViewModel() {

    var barcodeResponse = MutableLiveData<OSProduct?>()

//    Start of API returns and helpers
    fun apiSearchWithBarcode(code: String) {
        API.getProductByBarcode(code)
            .routeAsyncToUI()
            .subscribe(
                { rawResponse ->
                    when (rawResponse.code()) {
                            200 -> {
                                barcodeResponse.value = rawResponse.body()
                            }
                            else -> {
                                // Null is the only not-found signal, so observers cannot tell a
                                // missing product from a network failure.
                                barcodeResponse.value = null
                            }
                        }
                },
                { error ->
                    barcodeResponse.value = null
                }
            )
    }
}
