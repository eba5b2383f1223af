/*
 * The WeChat SDK delivers its result through handleIntent, which is called on creation and on each
 * new intent and leads to onReq or onResp. onResp chains two API calls on the UI thread, first
 * code to token and then token to profile. Every branch ends in loginFinished, which posts the
 * event and closes the screen.
 */
package com.landeria.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import cafe.adriel.kbus.KBus

import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.MainApplication
import com.landeria.app.model.OSUser
import com.landeria.app.model.WeChatLoginEvent
import com.landeria.app.utils.log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import timber.log.Timber

/**
 * WeChat's callback screen. An authorised sign-in code is exchanged for the user's WeChat
 * profile, which is posted as WeChatLoginEvent to LandingActivity; any failure posts a null user.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        private const val WE_CHAT_ID = "YOUR_WECHAT_APP_ID"
        private const val WE_CHAT_SECRET = "YOUR_WECHAT_APP_SECRET"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MainApplication.applicationContext().weChatApi?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the intent just handed to the SDK.
        setIntent(intent)
        MainApplication.applicationContext().weChatApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        // Requests started from WeChat are not handled here; the screen just closes.
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // A response that is not a sign-in response, or whose errCode is not ERR_OK, leaves code
        // null.
        val code = (resp as? SendAuth.Resp)?.takeIf { it.errCode == BaseResp.ErrCode.ERR_OK }?.code
        if (code == null) {
            log("wechat auth cancelled or denied")
            loginFinished(null)
            return
        }

        API.getWeChatAccessToken(WE_CHAT_ID, WE_CHAT_SECRET, code, "authorization_code")
                .routeAsyncToUI()
                .subscribe({
                    val token = it.body()
                    // A non-200 reply, an empty body, or a missing token or openid ends the
                    // sign-in with no user.
                    if (it.code() != 200 || token?.access_token == null || token.openid == null) {
                        loginFinished(null)
                        return@subscribe
                    }
                    // The openid is held as a non-null local so that the nested callback can use
                    // it after the check.
                    val openId: String = token.openid
                    API.getWeChatUserInfo(token.access_token, openId)
                            .routeAsyncToUI()
                            .subscribe({ response ->
                                val info = response.body()
                                // A user is built only from a 200 reply with a body, and the
                                // openid becomes its login_id.
                                loginFinished(if (response.code() != 200 || info == null) null else OSUser().apply {
                                    login_type = 2
                                    login_id = openId
                                    password = openId
                                    display_name = info.nickname
                                    // WeChat's sex: 1 male, 2 female, anything else unknown
                                    gender = when (info.sex) {
                                        1 -> OSUser.Gender.M
                                        2 -> OSUser.Gender.F
                                        else -> OSUser.Gender.U
                                    }
                                    photo_url = info.headimgurl
                                })
                            }, { error ->
                                Timber.e(error)
                                loginFinished(null)
                            })
                }, {
                    Timber.e(it)
                    loginFinished(null)
                })
    }

    /**
     * Each outcome of onResp reaches here once, so one event is posted before the screen finishes.
     */
    private fun loginFinished(user: OSUser?) {
        KBus.post(WeChatLoginEvent(user))
        finish()
    }
}
