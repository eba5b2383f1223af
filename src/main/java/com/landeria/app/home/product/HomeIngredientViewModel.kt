/*
 * Runs the paged ingredient search and publishes each result, or null for any failure, through
 * ingredientsResponse for the fragment to observe.
 */
package com.landeria.app.home.product

import android.arch.lifecycle.MutableLiveData
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.IngredientDefinition
import com.landeria.app.share.ResultRowAdapter
import com.landeria.app.utils.log
import timber.log.Timber

class HomeIngredientViewModel : BaseViewModel() {
    var dataAdapter: ResultRowAdapter<IngredientDefinition>? = null

    // Query params
    var keyword: String? = null

    // API data holders
    var ingredientsResponse = MutableLiveData<List<IngredientDefinition>>()

    fun apiSearchIngredients() {
        // A page-1 request clears the old list first, so observers see null before the new first
        // page arrives.
        if (page == 1) {
            ingredientsResponse.value = null
        }

        API.searchIngredients(keyword, page).routeAsyncToUI().subscribe({
            // Non-200 responses and thrown errors both post null, while a 200 posts the body.
            if (it.code() != 200) {
                ingredientsResponse.value = null
            } else {
                // Success
                ingredientsResponse.value = it.body()
            }
        }, {
            ingredientsResponse.value = null
            "apiSearchIngredients API Failed".log()
            Timber.e(it)
        })
    }
}
