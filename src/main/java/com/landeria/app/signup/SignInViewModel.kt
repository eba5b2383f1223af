/*
 * Signs a user in by email: builds a user record carrying the password and the Firebase instance
 * token, sends it with API.loginEmail, and posts the returned user, or null on any failure, to a
 * LiveData for observers.
 */
package com.landeria.app.signup

import android.arch.lifecycle.MutableLiveData
import com.google.firebase.iid.FirebaseInstanceId
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.OSUser
import com.landeria.app.utils.log
import io.reactivex.functions.Consumer

class SignInViewModel: BaseViewModel() {
    var signInResposne = MutableLiveData<OSUser?>()

    fun apiSignInWithEmail(email: String, password: String) {
        val osUser = OSUser()
        osUser.email = email
        osUser.password = password
        osUser.device_token = FirebaseInstanceId.getInstance().token
        osUser.notification_service = "GCM"

        API.loginEmail(osUser).routeAsyncToUI().subscribe(
                Consumer {
                    // Any status but 200, such as 401, posts null just like the error path, so
                    // observers cannot tell a rejected login from a network failure.
                    if (it.code() != 200) {
                        signInResposne.value = null
                    } else {
                        signInResposne.value = it.body()
                    }
                },
                Consumer {
                    log("loginEmail failed")
                    signInResposne.value = null
                }
        )
    }
}
