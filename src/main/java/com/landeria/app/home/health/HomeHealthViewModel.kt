/*
 * Searches health condition definitions for the current keyword and page and publishes the result
 * through conditionsResponse. It publishes null when a first-page load starts, on non-200
 * responses and on request errors.
 */
package com.landeria.app.home.health

import android.arch.lifecycle.MutableLiveData

import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.HealthConditionDefinition
import com.landeria.app.share.ResultRowAdapter
import com.landeria.app.utils.log

import io.reactivex.functions.Consumer

import timber.log.Timber

class HomeHealthViewModel: BaseViewModel() {

  var conditionsResponse = MutableLiveData<List<HealthConditionDefinition>>()
  var dataAdapter: ResultRowAdapter<HealthConditionDefinition>? = null
  var keyword: String? = null

  fun apiLoadHealthConditions() {

    // Clearing on the first page tells observers that a new search is starting.
    if (page == 1) {
      conditionsResponse.value = null
    }

    API.searchHealthConditions(keyword, page)
      .routeAsyncToUI()
      .subscribe(Consumer {
        // A non-200 status publishes null, the same value observers get for a failed request.
        if (it.code() != 200) {
          conditionsResponse.value = null

        } else {
          conditionsResponse.value = it.body()
        }

      }, Consumer {

        conditionsResponse.value = null
        log("searchHealthConditions API Failed")
        Timber.e(it)

      })

  }

}
