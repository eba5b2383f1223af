/*
 * Fetches the subcategories of one category and publishes them through a LiveData that screens
 * observe, where a null value stands for any failed load.
 */
package com.landeria.app.share

import android.arch.lifecycle.MutableLiveData
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.OSCategory
import com.landeria.app.utils.log
import retrofit2.Response
import timber.log.Timber

class SubcategoryViewModel:BaseViewModel() {
    var subcategoryResponse = MutableLiveData<List<OSCategory>>()

    fun apiLoadSubcategory(categoryId:Int){
        API.categories(categoryId)
                .routeAsyncToUI()
                .subscribe(
                        { it ->
                            if(it.code() != 200){
                                subcategoryResponse.value = null
                            } else {
                                // A 200 response can still carry a null body, which observers also
                                // receive as null.
                                subcategoryResponse.value = it.body()
                            }
                        },
                        { error ->
                            subcategoryResponse.value = null
                            log("categories API Failed")
                            Timber.e(error)
                        }
                )

    }
}
