/*
 * Drives WeChat sign-in from the landing screen, with the test acting as the WeChat app.
 * weChatAnswers packs a SendAuth.Resp into a bundle and sends it to the app's package through the
 * SDK's MMessageActV2 channel. ReplacementServer.weChatCode decides which openid and display name
 * a given code is exchanged for. The tests cover a missing WeChat app, a new user taken to a
 * prefilled sign-up, a known user going straight to the main screen, failed answers, and an
 * unreachable app server. freshRun here is the landing package's own, so each run starts without a
 * session, a pending sign-up or leftover KBus listeners.
 */
package com.landeria.app.landing

import android.content.Intent
import android.os.Bundle
import android.view.View
import cafe.adriel.kbus.KBus
import com.landeria.app.api.API
import com.landeria.app.base.MainActivity
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSUser
import com.landeria.app.model.WeChatLoginEvent
import com.landeria.app.signup.SignUpActivity
import com.landeria.app.signup.type
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import replacement.ReplacementServer

/**
 * J4: WeChat sign-in with the real SDK. The test plays the WeChat app's part: it hands its sign-in answer (a
 * SendAuth.Resp) to the app's entry activity through the SDK's message channel; WeChat's server is the replacement.
 */
@RunWith(RobolectricTestRunner::class)
class WeChatLoginTest {
    private fun weChatAnswers(resp: SendAuth.Resp) {
        // toBundle writes the response's fields into the bundle under the SDK's own keys, which is
        // the form the app's entry activity reads back.
        val bundle = Bundle().also { resp.toBundle(it) }
        // The token key is added next to the response's fields before the message goes out through
        // the channel.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(RuntimeEnvironment.getApplication(), MMessageActV2.Args().also {
            // Addressing the message to the app's package and marking its content as a
            // send-response is what routes it to the app's WeChat entry activity rather than to
            // another app.
            it.targetPkgName = "com.landeria.app"
            it.content = "weixin://sendresp"
            it.bundle = bundle
        })
    }

    /**
     * A successful authorisation carries only a code; the app still has to exchange that code with
     * the server, which resolves only codes registered through weChatCode.
     */
    private fun signedIn(code: String) = SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; this.code = code }

    @Test fun withoutWeChatInstalledTheButtonOpensTheMarket() {
        val run = freshRun()
        val landing = run.launch() as LandingActivity
        // Robolectric's package manager has no WeChat app installed, so the button must send the
        // user to the market, and the progress HUD it may show must not be left on screen.
        landing.ui.wechatButton.performClick()
        run.settle()
        assertEquals("market://details?id=com.tencent.mm", run.external.last { it.action == Intent.ACTION_VIEW }.dataString)
        assertFalse(landing.hud!!.isShowing)
    }

    @Test fun newWeChatUserSignsUpPrefilledAndReachesMain() {
        val run = freshRun()
        run.launch()
        // The server will exchange code-1 for this openid and display name, and the sign-up form
        // is expected to be prefilled from them.
        ReplacementServer.weChatCode("code-1", "wx-openid-1", "Wendy Chat", 2)
        weChatAnswers(signedIn("code-1"))
        val signUp = run.until { run.top is SignUpActivity } as SignUpActivity
        assertEquals("Wendy Chat", signUp.ui.displayNameField.text)
        assertTrue(signUp.ui.femaleButton.isSelected)
        // The password field is hidden for this sign-up.
        assertEquals(View.GONE, signUp.ui.passwordField.visibility)
        signUp.ui.emailField.type("wendy@example.com")
        // Done becomes enabled only after a valid email has been typed, so the test waits for that
        // before tapping it.
        run.until { signUp.ui.doneButton.isEnabled }
        signUp.ui.doneButton.performClick()
        run.until { run.top is MainActivity }
        val me = OSUserManager.currentUser!!
        // The new account keeps the WeChat openid as its login id.
        assertEquals(2 to "wx-openid-1", me.login_type to me.login_id)
        assertEquals("wendy@example.com", me.email)
    }

    @Test fun knownWeChatUserLogsInAndAFailedSignInStaysOnLanding() {
        val run = freshRun()
        run.launch()
        // The account is created directly through the API so the server already knows this openid
        // when WeChat answers. The WeChat exchange then finds an existing user instead of opening
        // sign-up.
        val id = API.signUp(OSUser().apply {
            login_type = 2; login_id = "wx-openid-2"; email = "walt@example.com"; display_name = "Walt Chat"; password = "wx-openid-2"
        }).blockingFirst().body()!!.user.user_id
        ReplacementServer.weChatCode("code-2", "wx-openid-2", "Walt Chat", 1)
        weChatAnswers(signedIn("code-2"))
        run.until { run.top is MainActivity }
        assertEquals(id, OSUserManager.currentUser!!.user_id)

        // Two failures: a code the server cannot resolve and a denied authorisation. Each gets a
        // fresh run, so the successful login above cannot count as still signed in.
        for (answer in listOf(signedIn("unknown-code"), SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED })) {
            val again = freshRun()
            val landing = again.launch()
            weChatAnswers(answer)
            // The landing screen stays on top as the same instance; no other screen was opened
            // over it.
            assertEquals(landing, again.settle())
            assertFalse(OSUserManager.isLoggedIn)
        }

        // WeChat signed the user in, but the app's server can't be reached for the id check
        val offline = freshRun()
        val landing = offline.launch()
        val unhandled = ArrayList<Throwable>() // on a phone, an error that nothing handles ends the app
        // Robolectric has no process to end, so the test collects any error that reaches RxJava's
        // global handler instead; an empty list at the end means the failed id check was handled.
        RxJavaPlugins.setErrorHandler { unhandled += it }
        ReplacementServer.down(true)
        try {
            // Posting the login event on KBus directly skips WeChat and the code exchange, so only
            // the app's id check against its own server runs, and that server is down.
            KBus.post(WeChatLoginEvent(OSUser().apply { login_type = 2; login_id = "wx-openid-2" }))
            assertEquals(landing, offline.settle())
        } finally {
            // Both the server and the global error handler are restored even if an assertion
            // fails, so later tests do not inherit an outage or a collecting handler.
            ReplacementServer.down(false)
            RxJavaPlugins.setErrorHandler(null)
        }
        assertEquals(emptyList<Throwable>(), unhandled)
        assertFalse(OSUserManager.isLoggedIn)
    }
}
