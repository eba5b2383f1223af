/*
 * Loads the products of one category filtered by a health condition, in the chosen sort order, and
 * publishes them through productsResponse. Setting category or sortBy reloads at once, while
 * healthCondition and withAffect only take effect on the next load, so healthCondition should be
 * set before category. Each load disposes the previous request, and any failure or non-200 reply
 * publishes null.
 */
package com.landeria.app.condition

import android.arch.lifecycle.MutableLiveData
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.HealthConditionDefinition
import com.landeria.app.model.OSCategory
import com.landeria.app.model.OSProduct
import com.landeria.app.product.list.ProductResultsAdapter
import com.landeria.app.utils.log
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import java.net.HttpURLConnection
import timber.log.Timber

class HealthConditionProductViewModel : BaseViewModel() {
    var healthCondition: HealthConditionDefinition? = null
    var category: OSCategory? = null
        set(value) {
            field = value
            apiProductsAndHealthCondition()
        }
    /**
     * This has no setter, so changing it alone does not reload; call
     * apiProductsAndHealthCondition, or set category or sortBy afterwards.
     */
    var withAffect = false
    var sortBy = OSProduct.Sorting.RatingDesc
        set(value) {
            field = value
            apiProductsAndHealthCondition()
        }

    //- data result
    var productsResponse = MutableLiveData<List<OSProduct>>()


    //- data adapters
    var dataAdapter: ProductResultsAdapter? = null

    // The request in flight; a new one cancels it, so a late reply for an old category or order
    // cannot replace the list.
    private var productsRequest: Disposable? = null


    //region API : Products With/Without

    // API : Health Condition Products
    fun apiProductsAndHealthCondition() {
        // Without both ids no request is made, and the last published list stays as it is.
        if (healthCondition == null || category == null) {
            return
        }

        // withAffect picks which of the two product endpoints is called; both take the same
        // category id, condition id, page and sort string.
        val obs = if (withAffect) API.productWithHealthAffect(category!!.id, healthCondition!!.health_condition_id, page, sortBy.str)
                  else  API.productWithoutHealthAffect(category!!.id, healthCondition!!.health_condition_id, page, sortBy.str)

        productsRequest?.dispose()
        productsRequest = obs.routeAsyncToUI()
            .subscribe(Consumer {
                 // HTTP 200 case, product list returned
                if (it.code() != HttpURLConnection.HTTP_OK) {
                    productsResponse.value = null
                } else {
                    productsResponse.value = it.body()
                }
            }, Consumer {
                log("apiProductsAndHealthCondition failed")
                Timber.e(it)

                productsResponse.value = null
            }).addTo(disposeBag)
    }

    //endregion
}
