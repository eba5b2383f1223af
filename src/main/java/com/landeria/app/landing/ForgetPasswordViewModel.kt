/*
 * Sends a forgot-password request for an email address together with the user's language. It turns
 * the outcome into one of three codes posted to LiveData for the screen to observe. The
 * subscription is added to disposeBag, so it is tied to that bag's lifetime.
 */
package com.landeria.app.landing

import android.arch.lifecycle.MutableLiveData

import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.ForgetPasswordPayload

import io.reactivex.rxkotlin.addTo

import timber.log.Timber

class ForgetPasswordViewModel : BaseViewModel() {
    enum class ForgetResponseCode {
        SUCCESS,
        NOTFOUND,
        FAIL
    }

    /**
     * Holds only the latest outcome; each call of apiForgetPassword sets it once, either from the
     * response or from the error.
     */
    var forgetSuccess = MutableLiveData<ForgetResponseCode>()

    fun apiForgetPassword(email: String) {
        val payload = ForgetPasswordPayload(
                OSUserManager.getUserLanguage(),
                email
        )
        // Setting value on MutableLiveData requires the main thread, so the stream must deliver
        // there by the time subscribe runs.
        API.forgetPassword(payload)
                .routeAsyncToUI()
                .subscribe({ response ->
                    when (response.code()) {
                        200 -> forgetSuccess.value = ForgetResponseCode.SUCCESS
                        404 -> forgetSuccess.value = ForgetResponseCode.NOTFOUND
                        else -> forgetSuccess.value = ForgetResponseCode.FAIL
                    }
                }, { e ->
                    Timber.e(e)
                    forgetSuccess.value = ForgetResponseCode.FAIL
                }).addTo(disposeBag)
    }
}
