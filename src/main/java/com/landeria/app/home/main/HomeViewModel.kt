/*
 * Runs the home screen's three searches (products, ingredients and health conditions) and
 * publishes each result list through its own LiveData. All three share one lastCall slot, so
 * starting any search disposes whichever request is still pending, and only the latest search can
 * deliver a result. A non-200 response and a failed request both post null, which
 * SuggestionsObserver treats as a network error. The suggestion adapters are held here, so
 * appended pages build on the same adapter across observer calls.
 */
package com.landeria.app.home.main

import android.arch.lifecycle.MutableLiveData
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.HealthConditionDefinition
import com.landeria.app.model.IngredientDefinition
import com.landeria.app.model.OSProduct
import com.landeria.app.utils.log
import io.reactivex.disposables.Disposable
import timber.log.Timber

class HomeViewModel : BaseViewModel() {

    var productsResponse = MutableLiveData<List<OSProduct>>()
    var productSuggestAdapter: SuggestionAdapter<OSProduct>? = null

    var ingredientsResponse = MutableLiveData<List<IngredientDefinition>>()
    var ingredientSuggestAdapter: SuggestionAdapter<IngredientDefinition>? = null

    var conditionsResponse = MutableLiveData<List<HealthConditionDefinition>>()
    var healthSuggestAdapter: SuggestionAdapter<HealthConditionDefinition>? = null

    /**
     * Shared by all three searches, and also disposed by HomeSearchEditorListener before it
     * switches pages.
     */
    var lastCall: Disposable? = null

    // API calls

    fun apiSearchProducts (searchWord: String?) {
        lastCall?.dispose()
        // page is read when the call is made, so the request uses whatever page the view model
        // holds at that moment.
        lastCall = API.searchProducts(null, searchWord, page)
                .routeAsyncToUI()
                .subscribe(
                        {
                            // For example, a 404 posts null rather than an empty list, so
                            // observers can tell a failed call from a page that had no matches.
                            if (it.code() != 200) productsResponse.value = null
                            else productsResponse.value = it.body()
                        },
                        {
                            productsResponse.value = null
                            log("searchHealthConditions API Failed")
                            Timber.e(it)
                        }
                )
    }

    fun apiSearchIngredients (searchWord: String?) {
        lastCall?.dispose()
        lastCall = API.searchIngredients(searchWord, page)
                .routeAsyncToUI()
                .subscribe(
                        {
                            if (it.code() != 200) ingredientsResponse.value = null
                            else ingredientsResponse.value = it.body()
                        },
                        {
                            ingredientsResponse.value = null
                            log("apiSearchIngredients API Failed")
                            Timber.e(it)
                        }
                )
    }

    fun apiSearchConditions (searchWord: String?) {
        lastCall?.dispose()
        lastCall = API.searchHealthConditions(searchWord, page)
                .routeAsyncToUI()
                .subscribe(
                        {
                            if (it.code() != 200) conditionsResponse.value = null
                            else conditionsResponse.value = it.body()
                        },
                        {
                            conditionsResponse.value = null
                            log("apiSearchConditions API Failed")
                            Timber.e(it)
                        }
                )
    }

}
