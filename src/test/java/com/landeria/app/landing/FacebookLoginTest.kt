package com.landeria.app.landing

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Parcelable
import android.view.View
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphRequestAsyncTask
import com.facebook.GraphResponse
import com.landeria.app.AppRun
import com.landeria.app.api.API
import com.landeria.app.base.MainActivity
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSUser
import com.landeria.app.settings.item
import com.landeria.app.signup.SignUpActivity
import com.landeria.app.signup.profileTab
import java.net.HttpURLConnection
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import replacement.ReplacementServer

/**
 * J3: Facebook sign-in with the real SDK. The test plays Facebook's part: its login screen answers with a token as the
 * SDK hands it back, and its Graph server answers the "me" request that the SDK would send.
 */
@RunWith(RobolectricTestRunner::class)
class FacebookLoginTest {
    /** Work handed to the Facebook SDK's executor: its Graph requests wait here for the test to answer them. */
    private val facebookWork = CopyOnWriteArrayList<Runnable>()

    private fun facebookLogin(run: AppRun, answer: (Intent) -> Pair<Int, Intent?>): LandingActivity {
        val landing = run.launch() as LandingActivity
        FacebookSdk.setExecutor { facebookWork += it }
        landing.ui.facebookButton.performClick()
        run.settle()
        val login = run.external.last { it.component?.className == FacebookActivity::class.java.name }
        val (code, data) = answer(login)
        shadowOf(landing).receiveResult(login, code, data)
        return landing
    }

    /** What Facebook's login screen hands back once the user [userId] has allowed the permissions asked for. */
    private fun grantedTo(userId: String) = { login: Intent ->
        val request = login.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        val token = AccessToken("token-$userId", FacebookSdk.getApplicationId(), userId, listOf("public_profile", "email"),
                null, AccessTokenSource.WEB_VIEW, null, null, null)
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
                .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
                .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        Activity.RESULT_OK to Intent().putExtra("com.facebook.LoginFragment:Result", result)
    }

    /** The Graph "me" request for the fields the app asks for, once the SDK has been handed it. */
    private fun meRequest(): GraphRequest? = facebookWork.mapNotNull { work ->
        work.javaClass.declaredFields.find { it.name == "this\$0" }?.apply { isAccessible = true }?.get(work) as? GraphRequestAsyncTask
    }.flatMap { task ->
        GraphRequestAsyncTask::class.java.getDeclaredMethod("getRequests").apply { isAccessible = true }.invoke(task) as List<GraphRequest>
    }.find { it.graphPath == "me" && it.parameters.getString("fields") == "id,name,email,gender" }

    /** Facebook's Graph server answers the "me" request with [json]. */
    private fun answerMe(run: AppRun, json: String) {
        run.until { meRequest() != null }
        val request = meRequest()!!
        val response = GraphResponse::class.java.getDeclaredConstructor(GraphRequest::class.java, HttpURLConnection::class.java,
                String::class.java, JSONObject::class.java).apply { isAccessible = true }.newInstance(request, null, json, JSONObject(json))
        request.callback.onCompleted(response)
    }

    @Test fun newFacebookUserSignsUpPrefilledAndReachesMain() {
        val run = freshRun()
        facebookLogin(run, grantedTo("1001"))
        answerMe(run, """{"id":"1001","name":"Fiona Facebook","email":"fiona@example.com","gender":"female"}""")
        val signUp = run.settle() as SignUpActivity
        assertEquals("Fiona Facebook", signUp.ui.displayNameField.text)
        assertEquals("fiona@example.com", signUp.ui.emailField.text)
        assertEquals(View.GONE, signUp.ui.passwordField.visibility)
        assertTrue(signUp.ui.unspecificButton.isSelected)
        run.until { signUp.ui.doneButton.isEnabled }
        signUp.ui.doneButton.performClick()
        assertEquals(MainActivity::class.java, run.until { run.top is MainActivity }.javaClass)
        val me = OSUserManager.currentUser!!
        assertEquals(3 to "1001", me.login_type to me.login_id)
        assertEquals("fiona@example.com", me.email)

        // after a log-out, an email sign-up from Landing starts blank
        run.profileTab().ui.leftBarButton.performClick()
        run.settle()
        run.item("Log out").performClick()
        alertButton("Log out", DialogInterface.BUTTON_POSITIVE)
        (run.settle() as LandingActivity).ui.signupButton.performClick()
        val email = run.settle() as SignUpActivity
        assertTrue(email.ui.displayNameField.text.isNullOrEmpty() && email.ui.emailField.text.isNullOrEmpty())
        assertEquals(View.VISIBLE, email.ui.passwordField.visibility)
    }

    @Test fun knownFacebookUserLogsInAndACancelStaysOnLanding() {
        val run = freshRun()
        API.signUp(OSUser().apply {
            login_type = 3; login_id = "2002"; email = "fred@example.com"; display_name = "Fred Facebook"; password = "2002"
        }).blockingFirst()
        facebookLogin(run, grantedTo("2002"))
        assertEquals(MainActivity::class.java, run.until { run.top is MainActivity }.javaClass)
        assertEquals("fred@example.com", OSUserManager.currentUser!!.email)

        val again = freshRun()
        val landing = facebookLogin(again) { Activity.RESULT_CANCELED to null }
        assertEquals(landing, again.settle())
        assertFalse(landing.hud!!.isShowing)
        assertFalse(OSUserManager.isLoggedIn)

        // Facebook answers, but the app's server can't be reached for the id check
        val offline = freshRun()
        val stays = facebookLogin(offline) { ReplacementServer.down(true); grantedTo("2002")(it) }
        try {
            assertEquals(stays, offline.settle())
        } finally {
            ReplacementServer.down(false)
        }
        assertFalse(stays.hud!!.isShowing)
        assertFalse(OSUserManager.isLoggedIn)
    }
}
