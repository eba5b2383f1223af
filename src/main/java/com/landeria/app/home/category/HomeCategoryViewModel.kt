/*
 * Fetches the categories under a given id and publishes them in categoriesResposne, with null
 * standing for any failure, whether a non-200 reply or an error.
 */
package com.landeria.app.home.category

import android.arch.lifecycle.MutableLiveData
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.OSCategory
import com.landeria.app.utils.log
import io.reactivex.functions.Consumer
import java.net.HttpURLConnection
import timber.log.Timber

class HomeCategoryViewModel : BaseViewModel() {

    // Live Data
    var categoriesResposne = MutableLiveData<List<OSCategory>>()

    //region API : Categories

    fun apiLoadCategory(categoryId: Int) {
        val obs = API.categories(categoryId)
        // Each call subscribes anew, and whichever reply arrives sets the value; an HTTP 404, for
        // example, publishes null just as a network error does.
        obs.routeAsyncToUI()
                .subscribe ( Consumer {
                    // HTTP 200 case, category data is returned
                    if (it.code() != HttpURLConnection.HTTP_OK) {
                        categoriesResposne.value = null
                    } else {
                        categoriesResposne.value = it.body()
                    }

                }, Consumer {
                    categoriesResposne.value = null

                    log("categories API Failed")
                    Timber.e(it)
                })

    }

    //endregion


}
