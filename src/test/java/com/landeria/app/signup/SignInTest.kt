package com.landeria.app.signup

import android.content.DialogInterface
import com.landeria.app.AppRun
import com.landeria.app.base.MainActivity
import com.landeria.app.landing.ForgetPasswordActivity
import com.landeria.app.landing.LandingActivity
import com.landeria.app.landing.alertButton
import com.landeria.app.landing.alertMessage
import com.landeria.app.landing.freshRun
import com.landeria.app.misc.OSUserManager
import com.landeria.app.views.OSEditText
import com.landeria.app.whileServerDown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J5: sign in with email; J6: forgot password. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private fun signInScreen(run: AppRun): SignInActivity {
        (run.launch() as LandingActivity).ui.emailButton.performClick()
        // settle returns the top screen, and the cast fails the test if the tap led anywhere else.
        return run.settle() as SignInActivity
    }

    private fun forgotScreen(run: AppRun, signIn: SignInActivity): ForgetPasswordActivity {
        signIn.ui.forgotPasswordButton.performClick()
        return run.settle() as ForgetPasswordActivity
    }

    @Test fun emailSignInReachesMain() {
        val run = freshRun()
        val signIn = signInScreen(run)
        // Sign in stays disabled until both fields hold valid input; an email on its own is not
        // enough.
        assertFalse(signIn.ui.signinButton.isEnabled)
        signIn.ui.emailField.type("tester@example.com")
        assertFalse(signIn.ui.signinButton.isEnabled)
        signIn.ui.passwordField.type("secret123")
        assertTrue(signIn.ui.signinButton.isEnabled)
        signIn.ui.signinButton.performClick()
        assertEquals(MainActivity::class.java, run.settle().javaClass)
        assertEquals(1, OSUserManager.currentUser!!.user_id)
    }

    @Test fun signInWaitsForAValidEmailAndPasswordAndAWrongOneFails() {
        val run = freshRun()
        val signIn = signInScreen(run)
        // Each triple is an email, a password and whether Sign in may be enabled: tester@example
        // is refused, and a 7-character password is refused while 8 characters pass. The loop ends
        // on a valid pair whose password the seed account doesn't have.
        for ((email, password, valid) in listOf(Triple("tester@example", "secret123", false),
                Triple("tester@example.com", "secret1", false), Triple("tester@example.com", "secret12", true))) {
            signIn.ui.emailField.type(email)
            signIn.ui.passwordField.type(password)
            assertEquals("$email $password", valid, signIn.ui.signinButton.isEnabled)
        }
        signIn.ui.signinButton.performClick()
        run.settle()
        // A failed sign-in clears only the password, keeps the email, stays on the same screen and
        // leaves no session.
        assertEquals("Sign in failed.", alertMessage())
        assertEquals("", signIn.ui.passwordField.text)
        assertEquals("tester@example.com", signIn.ui.emailField.text)
        assertFalse(OSUserManager.isLoggedIn)
        assertEquals(signIn, run.top)
    }

    @Test fun forgotPasswordSendsTheResetEmail() {
        val run = freshRun()
        val forgot = forgotScreen(run, signInScreen(run))
        forgot.ui.emailField.type("tester@example")
        assertFalse(forgot.ui.resetButton.isEnabled)
        forgot.ui.emailField.type("tester@example.com")
        forgot.ui.resetButton.performClick()
        assertTrue(run.settle() is SignInActivity)
        assertEquals("We have sent you an email to reset your password.", alertMessage())
    }

    @Test fun forgotPasswordTreatsAnUnknownEmailAsSentAndAFailureAsAnError() {
        val run = freshRun()
        val signIn = signInScreen(run)
        var forgot = forgotScreen(run, signIn)
        forgot.ui.emailField.type("nobody@example.com")
        forgot.ui.resetButton.performClick()
        assertEquals(signIn, run.settle())
        assertEquals("We have sent you an email to reset your password.", alertMessage())
        // The alert's OK sits on its negative button.
        alertButton("OK", DialogInterface.BUTTON_NEGATIVE)

        forgot = forgotScreen(run, signIn)
        forgot.ui.emailField.type("tester@example.com")
        // The server is unreachable only inside the block; the form stays open and its message
        // mentions the network, matched without regard to case.
        whileServerDown {
            forgot.ui.resetButton.performClick()
            assertEquals(forgot, run.settle())
            assertTrue(alertMessage()!!.contains("network", true))
        }
    }
}

/** Typing into a field as a user does: tap it, enter the text, the last key after the app has worked [run] (if given). */
internal fun OSEditText.type(value: String, run: AppRun? = null) {
    // Sets all but the last character at once, settles the run if one is given, then appends the
    // last character; "secret12" becomes "secret1" and then "2". An empty value sets and appends
    // nothing, which leaves the field empty.
    textfield.requestFocus()
    text = value.dropLast(1)
    run?.settle()
    textfield.append(value.takeLast(1))
}
