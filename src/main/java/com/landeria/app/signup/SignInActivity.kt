/*
 * Signs a user in by email and password, enabling the sign-in button only while both fields are
 * valid and passing their text to the view model. The observed result saves the user and fetches
 * their info, then opens the main screen or the landing screen. Sign-up and password reset start
 * from here, and a confirmed reset shows an email-sent alert.
 */
package com.landeria.app.signup

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import com.landeria.app.R
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.base.MainActivity
import com.landeria.app.landing.ForgetPasswordActivity
import com.landeria.app.landing.LandingActivity
import com.landeria.app.misc.OSUserManager
import com.landeria.app.utils.d
import com.landeria.app.utils.disableAndFade
import com.landeria.app.utils.s
import io.reactivex.rxkotlin.Observables
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.sdk25.coroutines.onClick

class SignInActivity: BaseVmActivity<SignInViewModel>() {
    /**
     * onActivityResult shows the email-sent alert only for this request code with RESULT_OK.
     */
    val REQUEST_RESET_PASSWORD = 1000
    lateinit var ui: SignInUI

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)
        // The view model is set up before subscribeSignIn observes it through vm.
        setupViewModel(SignInViewModel::class.java)

        subscribeSignIn()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode){
            REQUEST_RESET_PASSWORD -> {
                if(resultCode == Activity.RESULT_OK) {
                    this.showAlert(
                            s(this, R.string.email_sent),
                            s(this, R.string.description_reset_password),
                            s(this, R.string.ok))
                }
            }
        }
    }

    override fun setupUI() {
        super.setupUI()


        ui = SignInUI()
        ui.setContentView(this)
        ui.emailField.textfield.background = d(R.drawable._input_background_dark)
        ui.passwordField.textfield.background = d(R.drawable._input_background_dark)

        ui.signupButton.onClick {
            val intent = Intent(this@SignInActivity, SignUpActivity::class.java)
            // A negative request code returns no result to onActivityResult.
            startActivityForResult(intent, -1, null)
            overridePushAnimation()
        }
        ui.forgotPasswordButton.onClick {
            val intent = Intent(this@SignInActivity, ForgetPasswordActivity::class.java)
            startActivityForResult(intent, REQUEST_RESET_PASSWORD, null)
            overridePushAnimation()
        }
        ui.signinButton.onClick {
            if (isNetworkAvailable()) {
                vm.apiSignInWithEmail(ui.emailField.text.toString(), ui.passwordField.text.toString())
            } else {
                // Retry clicks the button again, which checks the network again before calling the
                // API.
                this@SignInActivity.showNetworkErrorWithRetry {
                    ui.signinButton.callOnClick()
                }
            }
        }
        //data validation
        Observables.combineLatest(
                ui.emailField.isValid,
                ui.passwordField.isValid) { t1, t2 -> (t1 and t2) }
                .distinctUntilChanged()
                .subscribe {
                    // Disables and fades the button unless both fields are valid, and
                    // distinctUntilChanged skips repeated states.
                    ui.signinButton.disableAndFade(!it)
                }
    }

    private fun subscribeSignIn() {
        vm.signInResposne.observe(this, Observer {
            if (it != null) {
                // The user is saved before their info is fetched, and a null info result opens the
                // landing screen without finishing this one.
                OSUserManager.saveUser(it)
                OSUserManager.fetchUserInfo {
                    if (it != null) {
                        val intent = Intent(this, MainActivity::class.java)
                        startActivityForResult(intent, -1, null)
                        // Clears this task's activities so Back does not return to sign-in.
                        finishAffinity()
                    } else {
                        val intent = Intent(this, LandingActivity::class.java)
                        startActivityForResult(intent, -1, null)
                    }
                }
            } else {
                // A null result means sign-in failed, so the password is cleared before the error
                // alert appears.
                ui.passwordField.textfield.setText("")
                this.showAlert(s(this, R.string.error), s(this, R.string.error_signin_failed), s(this, R.string.okay))
            }
        })
    }
}
