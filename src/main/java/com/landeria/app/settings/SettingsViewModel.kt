/*
 * Backs the settings screen's logout and push notification controls, each keyed by the device's
 * Firebase instance token. apiLogout and apiTogglePush report to a caller-supplied callback,
 * passing true only on a 200 reply. apiGetPushSettings instead publishes the server's push flag
 * through pushResponse. The two push calls add their subscriptions to disposeBag.
 */
package com.landeria.app.settings

import android.arch.lifecycle.MutableLiveData
import com.google.firebase.iid.FirebaseInstanceId
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSUser
import com.landeria.app.model.PushSettings
import com.landeria.app.utils.log
import io.reactivex.rxkotlin.addTo

class SettingsViewModel: BaseViewModel() {
    var pushResponse = MutableLiveData<Boolean?>()

//    Start of API returns and helpers
    fun apiLogout(callback: ((Boolean) -> Unit)) {
        // userId must be set, because the !! throws NullPointerException before any request is
        // made if it is null.
        API.logout(OSUserManager.userId!!, OSUser().apply {
                device_token = FirebaseInstanceId.getInstance().token
                notification_service = "GCM"
            })
            .routeAsyncToUI()
            .subscribe(
                { rawResponse ->
                    when (rawResponse.code()) {
                        200 -> {
                            callback(true)
                        }
                        else -> {
                            callback(false)
                        }
                    }

                },
                { error ->
                    log("logout failed")
                    callback(false)
                }
            )
    }

    fun apiGetPushSettings() {
        val deviceToken = FirebaseInstanceId.getInstance().token
        // Without a Firebase token no request is sent, and pushResponse keeps its previous value.
        deviceToken?.let {
        API.getPushSettings(it)
            .routeAsyncToUI()
            .subscribe(
                { rawResponse ->
                    when (rawResponse.code()) {
                        200 -> {
                            // A 200 reply with no body, or with no push_notification value, posts
                            // null.
                            pushResponse.value = rawResponse.body()?.push_notification
                        }
                        else -> {
                            pushResponse.value = false
                        }
                    }
                },
                { error ->
                    log("get Push Settings failed")
                    pushResponse.value = true
                }
            )
            .addTo(disposeBag)
        }
    }

    fun apiTogglePush(on: Boolean, callback: ((Boolean) -> Unit)) {
        // If the token is null the callback is never called, so callers must not wait on it.
        FirebaseInstanceId.getInstance().token?.let {
            // true is sent to the server as the string "on" and false as "off".
            val parameters: PushSettings = PushSettings(it, when(on) { true -> "on" else -> "off"})
        API.pushSettings(parameters)
            .routeAsyncToUI()
            .subscribe(
                {rawResponse ->
                    when (rawResponse.code()) {
                        200 -> {
                            callback(true)
                        }
                        else -> {
                            callback(false)
                        }
                    }
                },
                {error ->
                    log("update Push Settings failed")
                    callback(false)
                }
            )
            .addTo(disposeBag)
        }
    }
}
