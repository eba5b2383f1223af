/*
 * Fetches one page of the current user's contribution history and publishes the outcome in
 * productsResponse. A non-200 status or a stream error publishes null, which the activity treats
 * as a failure and offers a retry.
 */
package com.landeria.app.profile.contributionHistory

import android.arch.lifecycle.MutableLiveData

import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSProduct
import com.landeria.app.utils.log

import timber.log.Timber

class ContributionHistoryViewModel: BaseViewModel() {


  var productsResponse: MutableLiveData<List<OSProduct>?> = MutableLiveData()


  fun apiContributionHistory() {
    // With no current user, the method returns without publishing, so the caller's loading
    // indicators are left unchanged.
    val uid = OSUserManager.currentUser?.let { it.user_id } ?: return

    API.contributionHistory(userId = uid, pageNumber= page).routeAsyncToUI()
        .subscribe(
            // onNext
            { response ->
              if (response.code() == 200) {
                // A 200 response with no body also publishes null.
                productsResponse.value = response.body()
              } else {
                productsResponse.value = null
              }
            },
            // onError
            { e ->
              log("searchProducts API failed")
              productsResponse.value = null
              // Logs the error after publishing null, so the observer is already notified.
              Timber.e(e)
            })
  }


}
