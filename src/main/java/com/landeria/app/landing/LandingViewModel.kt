/*
 * Runs the landing screen's sign-in flows: an anonymous account that is signed up and then logged
 * in, WeChat authorization, and Facebook login. Each flow ends by handing a result to a callback
 * or posting it to a LiveData the view observes. All API calls pass through routeAsyncToUI, and
 * their results are written on the thread it delivers to. For WeChat and Facebook,
 * checkThirtPartyLoginId picks the branch: a 200 reply publishes sign-up data, and any other code
 * goes on to a third-party login call. randomUUID is set by apiSignupAsAnonymous and read by
 * apiLoginAsAnonymous, so sign-up must run first.
 */
package com.landeria.app.landing

import android.app.Activity
import android.arch.lifecycle.MutableLiveData
import android.os.Bundle
import android.util.Log
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.firebase.iid.FirebaseInstanceId
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSUser
import com.landeria.app.utils.log
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import io.reactivex.rxkotlin.addTo
import timber.log.Timber

class LandingViewModel : BaseViewModel() {

    /**
     * For "play as anonymous"
     */
    var randomUUID: String? = null

    // for facebook login
    val fbCallbackManager: CallbackManager = CallbackManager.Factory.create()
    /**
     * Set to true once Facebook returns an access token, and false when the token is missing, the
     * login fails or the user cancels.
     */
    val getFbIdSuccess = MutableLiveData<Boolean>()
    /**
     * Carries the profile-built user when the check reports that the Facebook id needs sign-up.
     */
    val fbSignUp = MutableLiveData<OSUser>()
    /**
     * Receives the logged-in user, or null when the check fails, the login reply is not 200 or the
     * call errors.
     */
    val fbLogin = MutableLiveData<OSUser?>()

    // for wechat login
    val weChatAppNotInstalled = MutableLiveData<Boolean>()
    val weChatSignUp = MutableLiveData<OSUser>()
    /**
     * Receives the logged-in user, or null when the check fails, the login reply is not 200 or the
     * call errors.
     */
    val weChatLogin = MutableLiveData<OSUser?>()

    /**
     * The callback gets a user only on a 200 reply whose body holds one. Any other reply, and any
     * stream error, gives null.
     */
    fun apiSignupAsAnonymous(onSuccess: (OSUser?) -> Unit) {
        val user = OSUser.createAnonymousUser()
        // The anonymous user's email is kept because the later login sends it as both email and
        // password.
        randomUUID = user.email
        API.signUp(user).routeAsyncToUI()
            .subscribe(
                {
                    // check if sign up success; any other reply counts as a failure
                    onSuccess(if (it.code() == 200) it.body()?.user else null)
                },
                {
                    onSuccess(null)
                    Timber.e(it)
                }
            ).addTo(disposeBag)
    }

    /**
     * If randomUUID is still null, the login is sent with null email and password.
     */
    fun apiLoginAsAnonymous(onSuccess: (OSUser?) -> Unit) {
        val user = OSUser()
        user.email = randomUUID
        user.password = randomUUID
        user.device_token = FirebaseInstanceId.getInstance().token
        API.loginEmail(user).routeAsyncToUI()
            .subscribe(
                {
                    if (it.code() == 200) {
                        it.body()?.let {
                            // check if login success, code is 200
                            OSUserManager.saveUser(it)
                            onSuccess(it)
                        } ?: onSuccess(null)
                    } else onSuccess(null)
                },
                {
                    onSuccess(null)
                    Timber.e(it)
                }
            ).addTo(disposeBag)
    }

    /**
     * Only the missing-app case is reported here. The authorization reply is not handled in this
     * class.
     */
    fun weChatLogin(api: IWXAPI) {
        if (api.isWXAppInstalled) {
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            api.sendReq(req)
        } else {
            weChatAppNotInstalled.value = true
        }
    }

    /**
     * The check's meaning is inverted. A 200 reply means the id must be signed up, so the user is
     * published for sign-up. A null login_id is sent as an empty string.
     */
    fun checkWeChatLoginExsist(user: OSUser) {
        // check wechat id is exist, if not exist, sign up first
        API.checkThirtPartyLoginId(2, user.login_id ?: "").routeAsyncToUI()
            .subscribe({
                if (it.code() != 200) {
                    // non-200: log in with the existing id
                    apiWeChatLogin(user)
                } else {
                    // 200: sign up
                    weChatSignUp.value = user
                }
            }, {
                // a failed check ends the sign-in as a failed login does
                weChatLogin.value = null
            })
    }

    /**
     * A fresh user is sent with only the login id and device token. Type 2 matches the type used
     * in the WeChat check.
     */
    private fun apiWeChatLogin(user: OSUser) {
        val thirdPartyUser = OSUser()
        thirdPartyUser.login_id = user.login_id
        thirdPartyUser.device_token = FirebaseInstanceId.getInstance().token
        API.loginThirdParty(2, thirdPartyUser)
                .routeAsyncToUI()
                .subscribe(
                        {
                            if (it.code() != 200) {
                                weChatLogin.value = null
                            } else {
                                weChatLogin.value = it.body()
                            }
                        },
                        {
                            log("login wechat failed")
                            weChatLogin.value = null
                        }
                )
    }

    /**
     * The callback is registered before logInWithReadPermissions starts the login. Each call
     * registers it again on the shared LoginManager.
     */
    fun fbLogin(activity: Activity) {
        LoginManager.getInstance().registerCallback(fbCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult?) {
                if (result?.accessToken != null) {
                    getFbIdSuccess.value = true
                    apiCheckFbIdExist(result.accessToken)
                } else {
                    getFbIdSuccess.value = false
                }
            }

            override fun onError(error: FacebookException?) {
                getFbIdSuccess.value = false

            }

            override fun onCancel() {
                getFbIdSuccess.value = false
            }
        })
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile", "email"))
    }

    /**
     * Type 3 is used for Facebook ids in both the check and the login.
     */
    private fun apiCheckFbIdExist(accessToken: AccessToken) {
        API.checkThirtPartyLoginId(3, accessToken.userId).routeAsyncToUI()
                .subscribe({
                    if (it.code() != 200) {
                        // non-200: log in with the existing id
                        apiFbLogin(accessToken.userId ?: "")
                    } else {
                        // 200: fetch the profile for sign up
                        getUserFbInfo(accessToken)
                    }
                }, {
                    // a failed check ends the sign-in as a failed login does
                    fbLogin.value = null
                })
    }

    /**
     * A blank id, such as the empty string passed when userId is null, ends the flow with null and
     * makes no network call.
     */
    private fun apiFbLogin(userId: String) {
        if (userId.isBlank()) {
            fbLogin.value = null
            return
        }
        val user = OSUser()
        user.login_id = userId
        user.device_token = FirebaseInstanceId.getInstance().token

        API.loginThirdParty(3, user)
                .routeAsyncToUI()
                .subscribe(
                        {
                            if (it.code() != 200) {
                                fbLogin.value = null
                            } else {
                                fbLogin.value = it.body()
                            }
                        },
                        {
                            log("login fb failed")
                            fbLogin.value = null
                        }
                )
    }

    /**
     * Requests id, name, email and gender from the Graph API, then builds a sign-up user in the
     * response callback and publishes it.
     */
    private fun getUserFbInfo(fbAccessToken: AccessToken) {
        val request = GraphRequest.newMeRequest(fbAccessToken) { jsonObject, _ ->
            Log.d("debug", jsonObject.toString())
            val id = jsonObject.getString("id")
            val name = jsonObject.getString("name")
            val user = OSUser()
            user.login_type = 3
            if (jsonObject.has("id")) {
                user.login_id = jsonObject.getString("id")
            }
            // Email is set only when the reply includes it, so it can stay unset.
            if (jsonObject.has("email")) {
                user.email = jsonObject.getString("email")
            }
            // The Facebook id also serves as the password.
            user.password = id
            user.display_name = name
            // Gender is always set to U, whatever the response contains.
            user.gender = OSUser.Gender.U
            fbSignUp.value = user
        }

        val parameters = Bundle()
        parameters.putString("fields", "id,name,email,gender")
        request.parameters = parameters
        request.executeAsync()
    }
}
