/*
 * Holds the product id and report to submit, posts them through API and publishes the outcome on
 * reportResponse, where null means the request failed. Both fields must be set before
 * apiReportProduct is called.
 */
package com.landeria.app.report

import android.arch.lifecycle.MutableLiveData

import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.OSResponse
import com.landeria.app.model.ProductReport

import io.reactivex.rxkotlin.addTo

import timber.log.Timber

class ProductReportViewModel : BaseViewModel() {

    var productId: Int? = null

    var report: ProductReport? = null

    var reportResponse = MutableLiveData<OSResponse.ReportCreateResponse>()

    fun apiReportProduct() {
        API
            .postProductReport(productId!!, report!!)
            .routeAsyncToUI()
            .subscribe({
                // Any status other than 200, including other 2xx codes, counts as a failure.
                if (it.code() != 200) {
                    reportResponse.value = null
                    return@subscribe
                }

                // A 200 with an empty body leaves reportResponse unchanged, so observers get no
                // new value.
                it.body()?.let {
                    reportResponse.value = it
                }
            }, {
                Timber.e(it)
                reportResponse.value = null
            })
            .addTo(disposeBag)
    }
}
