/*
 * Holds the product name and id for the notes screen and publishes owned-product details through
 * LiveData.
 */
package com.landeria.app.product.owned.ownedNote

import android.arch.lifecycle.MutableLiveData

import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.OSProduct

class OwnedNoteViewModel: BaseViewModel() {
    var product_name = ""
    var product_id = 0

    val ownedInfo: MutableLiveData<OSProduct.OSProductOwnedInfo> = MutableLiveData()

}
