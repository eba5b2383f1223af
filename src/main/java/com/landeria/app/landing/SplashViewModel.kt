/*
 * Starts three startup requests together and publishes their results for the splash screen.
 * apiInitDataAPI subscribes to field definitions, systems and copywriting independently, so they
 * may finish in any order. Field definitions go straight into OSGlobal, while the other two go to
 * LiveData fields. Any empty body or error adds one to failedAPIs, and each subscription is added
 * to disposeBag.
 */
package com.landeria.app.landing

import android.arch.lifecycle.MutableLiveData
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.misc.OSGlobal
import com.landeria.app.model.OSResponse
import io.reactivex.rxkotlin.addTo

class SplashViewModel : BaseViewModel() {

    var systemResponse: MutableLiveData<OSResponse.SystemResponse> = MutableLiveData()
    var copywritingResponse: MutableLiveData<OSResponse.CopywritingResponse> = MutableLiveData()
    var failedAPIs: MutableLiveData<Int> = MutableLiveData()

    fun apiInitDataAPI() {
        API.fieldDefinitions().routeAsyncToUI().subscribe({
            it.body()?.let {
                OSGlobal.fieldDefinitions = it
            } ?: run {
                // If failedAPIs has never been given a value, ?.plus(1) yields null and it stays
                // null; otherwise a 1 becomes 2.
                failedAPIs.value = failedAPIs.value?.plus(1)
            }
        }, {
            failedAPIs.value = failedAPIs.value?.plus(1)
        }).addTo(disposeBag)
        API.systems().routeAsyncToUI().subscribe({
            it.body()?.let {
                systemResponse.value = it
            } ?: run {
                failedAPIs.value = failedAPIs.value?.plus(1)
            }
        }, {
            failedAPIs.value = failedAPIs.value?.plus(1)
        }).addTo(disposeBag)
        API.copywriting().routeAsyncToUI().subscribe({
            it.body()?.let {
                copywritingResponse.value = it
            } ?: run {
                failedAPIs.value = failedAPIs.value?.plus(1)
            }
        }, {
            failedAPIs.value = failedAPIs.value?.plus(1)
        }).addTo(disposeBag)
    }

}
