/*
 * Loads one ingredient by ID from the API and publishes it through ingredientResponse for
 * observers. Callers set ingredientID and then call apiGetIngredient. The subscription is added to
 * the inherited disposeBag.
 */
package com.landeria.app.ingredient

import android.arch.lifecycle.MutableLiveData
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.OSIngredient
import io.reactivex.rxkotlin.addTo
import timber.log.Timber

class IngredientDetailViewModel: BaseViewModel(){

    var ingredientID: Int? = null
    var ingredientResponse = MutableLiveData<OSIngredient>()

    fun apiGetIngredient(){

        // Without an ID no request is sent, and ingredientResponse keeps its current value.
        val id = ingredientID ?: return
        API.getIngredent(id)
                .routeAsyncToUI()
                .subscribe(
                        { response->
                            if(response.code() == 200){
                                val ingredient = response.body()
                                // A 200 reply with an empty body posts nothing, so observers keep
                                // the previous value. Other status codes and errors post null
                                // instead.
                                if(ingredient != null){
                                    ingredientResponse.setValue(ingredient)
                                }
                            }else{
                                ingredientResponse.setValue(null)
                            }

                        },
                        { e->
                            Timber.e(e)

                            ingredientResponse.setValue(null)
                        })
                .addTo(disposeBag)
    }
}
