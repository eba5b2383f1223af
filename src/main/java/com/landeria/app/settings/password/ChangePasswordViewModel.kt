/*
 * Sends a password change for the signed-in user and posts the outcome to changeResponse: the body
 * on HTTP 200, and null on any other status or on error.
 */
package com.landeria.app.settings.password

import android.arch.lifecycle.MutableLiveData
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.ChangePassword
import io.reactivex.rxkotlin.addTo
import okhttp3.ResponseBody
import timber.log.Timber

class ChangePasswordViewModel : BaseViewModel() {

    /**
     * Must be set before apiChangePassword runs, because that call force-unwraps it and the
     * current user's id.
     */
    var data : ChangePassword? = null
    var changeResponse : MutableLiveData<ResponseBody> = MutableLiveData()

    fun apiChangePassword() {
        API.changePassword(OSUserManager.currentUser?.user_id!!, data!!)
                .routeAsyncToUI()
                .subscribe({
                    // Only exactly 200 counts as success; a 200 with no body posts nothing and
                    // leaves the previous value in place.
                    if (it.code() != 200) {
                        changeResponse.value = null
                    } else {
                        it.body()?.let { body ->
                            changeResponse.value = body
                        }
                    }
                },{
                    Timber.e(it)
                    changeResponse.value = null
                })
                .addTo(disposeBag)
    }
}
