/*
 * Runs sign-up, sign-in and profile update by building user objects, calling the API object and
 * reporting each outcome. Sign-up and update send the shared signupData and put the response body,
 * or null after a non-200 reply or an error, into two LiveData fields; their subscriptions are
 * added to disposeBag. The availability checks and both sign-ins report through caller callbacks
 * instead. Callers fill signupData and targetType before calling apiUpdateUser.
 */
package com.landeria.app.signup

import android.arch.lifecycle.MutableLiveData
import android.graphics.Bitmap

import com.google.firebase.iid.FirebaseInstanceId
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSResponse
import com.landeria.app.model.OSUser
import com.landeria.app.utils.log

import io.reactivex.rxkotlin.addTo

import timber.log.Timber

class SignUpViewModel : BaseViewModel() {
    // A fresh sign-up user defaults to login type 1
    var signupData: OSUser = OSUserManager.signUpUser ?: OSUser().also { it.login_type = 1 }
    /**
     * apiUpdateUser copies this into signupData.login_type, replacing the earlier value even while
     * this is still null.
     */
    var targetType: Int? = null
    var uploadBitmap: Bitmap? = null

    init {
        // This runs after signupData is chosen, so it also empties the conditions of a user taken
        // from OSUserManager.
        signupData.health_conditions = listOf()
    }

    var signupResponse = MutableLiveData<OSResponse.UserCreateResponse?>()
    var updateResponse = MutableLiveData<OSResponse.UserCreateResponse?>()

    fun apiCheckDisplayNameAvailable(name: String, result: (Boolean) -> Unit) {
        // Only HTTP 200 counts as available, so any other code or a failed call gives false.
        API.checkDisplayName(name).routeAsyncToUI().subscribe( { result(it.code() == 200) }, { result(false) })
    }

    fun apiCheckEmailAvailable(email: String, result: (Boolean) -> Unit) {
        API.checkEmail(email).routeAsyncToUI().subscribe( { result(it.code() == 200) }, { result( false ) })
    }

    fun apiSignUp() {
        API.signUp(signupData).routeAsyncToUI().subscribe(
                {
                    if( it.code() == 200 ) { signupResponse.value = it.body() }
                    else { signupResponse.value = null }
                },
                {
                    signupResponse.value = null
                    Timber.e(it)
                }
        ).addTo(disposeBag)
    }

    fun apiSignInWithEmail(email: String, password: String, callback: (Boolean, OSUser?) -> Unit) {

        val fields = OSUser().also {
            it.email = email
            it.password = password
            it.device_token = FirebaseInstanceId.getInstance().token
            it.notification_service = "GCM"
        }
        API.loginEmail(fields).routeAsyncToUI().subscribe({
            if( it.code() != 200 ) { callback(false, null) }
            else
                callback(true, it.body())
        }, {
            log("loginEmail failed")
            callback(false, null)
        })
    }

    fun apiSignInWithThirdParty(user: OSUser, callback: (Boolean, OSUser?) -> Unit) {
        // Without a login type no request is sent, and the caller gets false and null at once.
        if( user.login_type == null ) { callback(false, null); return }
        // apply changes the caller's own user object, so it still holds the token and "GCM" fields
        // after the call.
        API.loginThirdParty(user.login_type!!, user.apply { device_token = FirebaseInstanceId.getInstance().token; notification_service = "GCM" }).routeAsyncToUI().subscribe({
            if( it.code() != 200 ) { callback(false, null) }
            else
                callback(true, it.body())
        }, {
            log("loginEmail failed")
            callback(false, null)
        })
    }

    fun apiUpdateUser() {
        signupData.login_type = targetType
        // A user without a user_id is sent with id 0.
        API.updateUser( signupData.user_id ?: 0, signupData).routeAsyncToUI().subscribe(
            {
                if( it.code() == 200 ) { updateResponse.value = it.body() }
                else { updateResponse.value = null }
            },
            {
                updateResponse.value = null
                Timber.e(it)
            }
        ).addTo(disposeBag)
    }
}
