/*
 * Landing screen that offers anonymous, email, Facebook and WeChat ways to enter the app. Button
 * taps show a loading indicator and start work in LandingViewModel. Results come back through
 * LiveData observers or, for WeChat, a KBus event, and each result path hides the indicator. A new
 * third-party account is stored in OSUserManager.signUpUser and handed to SignUpActivity. A known
 * account is saved, its user info is fetched, and MainActivity opens with finishAffinity so this
 * screen cannot be returned to.
 */
package com.landeria.app.landing

import android.arch.lifecycle.Observer
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan

import cafe.adriel.kbus.KBus

import com.landeria.app.R
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.base.MainActivity
import com.landeria.app.base.MainApplication
import com.landeria.app.misc.OSGlobal
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.WeChatLoginEvent
import com.landeria.app.signup.SignInActivity
import com.landeria.app.signup.SignUpActivity
import com.landeria.app.utils.log
import com.landeria.app.utils.s
import com.landeria.app.utils.withClickableSpan

import org.jetbrains.anko.setContentView
import org.jetbrains.anko.sdk25.coroutines.onClick

import timber.log.Timber

class LandingActivity : BaseVmActivity<LandingViewModel>() {

    lateinit var ui: LandingUI

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)
        // The view model must exist before the subscribe calls below, because each of them reads
        // vm.
        setupViewModel(LandingViewModel::class.java)
        subscribeGetFbIdSuccess()
        subscribeFbSignUp()
        subscribeFbLogin()
        subscribeWeChatLogin()
    }

    override fun setupUI() {
        super.setupUI()
        ui = LandingUI()
        ui.setContentView(this)

        ui.anonymousButton.onClick { _ ->
            signUpForAnonymous()
        }
        ui.signupButton.onClick { _ ->
            val intent = Intent(this@LandingActivity, SignUpActivity::class.java)
            startActivity(intent)
            overridePushAnimation()
        }
        ui.facebookButton.onClick { _ ->
            showLoading()
            vm.fbLogin(this@LandingActivity)
        }
        ui.emailButton.onClick { _ ->
            val intent = Intent(this@LandingActivity, SignInActivity::class.java)
            startActivity(intent)
            overridePushAnimation()
        }
        ui.wechatButton.onClick { _ ->
            val application = application as? MainApplication
            // If the application is not a MainApplication or has no weChatApi, the tap does
            // nothing and no loading is shown.
            application?.weChatApi?.let {
                showLoading()
                vm.weChatLogin(it)
            }
        }

        // accept the terms and conditions from URL label setup
        val label = s(R.string.description_accept_terms)
        val ss = SpannableStringBuilder(label)
        // indexOf gives -1 when the link text is absent from the label. For a five-character link
        // that makes the range -1 to 4, so setSpan throws, the catch logs it, and termsTextView
        // never gets this text.
        val termsStart = label.indexOf(s(R.string.link_tnc))
        val termsEnd = termsStart + s(R.string.link_tnc).length
        val privacyStart = label.indexOf(s(R.string.link_privacy))
        val privacyEnd = privacyStart + s(R.string.link_privacy).length
        try {
            ss.setSpan(UnderlineSpan(), termsStart, termsEnd, SPAN_EXCLUSIVE_EXCLUSIVE)
            ss.setSpan(UnderlineSpan(), privacyStart, privacyEnd, SPAN_EXCLUSIVE_EXCLUSIVE)
            // Produces a SpannableString that keeps the underline spans, and the clickable spans
            // are then added to it.
            val clickableSS = SpannableString.valueOf(ss)
            clickableSS.withClickableSpan(s(R.string.link_tnc)) {
                openURL(OSGlobal.copywritings?.terms_and_conditions_url, s(R.string.link_tnc), true)
            }
            clickableSS.withClickableSpan(s(R.string.link_privacy)) {
                openURL(OSGlobal.copywritings?.privacy_policy_url, s(R.string.link_privacy), true)
            }
            // Without LinkMovementMethod the TextView does not pass taps to the clickable spans.
            ui.termsTextView.movementMethod = LinkMovementMethod.getInstance()
            ui.termsTextView.text = clickableSS
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Hands every activity result to the view model's Facebook callback manager, so the login
        // started by facebookButton can report back.
        vm.fbCallbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs a chain of sign-up, then login, then fetchUserInfo. A failure in either of the first
     * two steps offers a retry that restarts the whole chain from a fresh anonymous sign-up.
     */
    private fun signUpForAnonymous() {
        showLoading()
        vm.apiSignupAsAnonymous {
            if (it != null) {
                vm.apiLoginAsAnonymous {
                    // A failed login gets the same retry as a failed sign-up.
                    if (it == null) {
                        hideLoading()
                        showNetworkErrorWithRetry { signUpForAnonymous() }
                        return@apiLoginAsAnonymous
                    }
                    // Loading stays visible until the user info fetch calls back.
                    OSUserManager.fetchUserInfo {
                        hideLoading()
                        val intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                        finishAffinity()
                    }
                }
            } else {
                hideLoading()
                showNetworkErrorWithRetry { signUpForAnonymous() }
            }
        }
    }

    private fun subscribeGetFbIdSuccess() {
        // A null value hides loading the same way false does. On true the indicator stays until
        // fbSignUp or fbLogin emits.
        vm.getFbIdSuccess.observe(this, Observer {
            // If it fails, we should close loading
            if (it != true) {
                hideLoading()
            }
        })
    }

    private fun subscribeFbSignUp() {
        vm.fbSignUp.observe(this, Observer {
            if (it != null) {
                hideLoading()
                OSUserManager.signUpUser = it
                val intent = Intent(this, SignUpActivity::class.java)
                startActivity(intent)
                overridePushAnimation()
                // Only this screen closes. Sign-up continues with the user stored by
                // signUpUser.
                finish()
            }
        })
    }

    private fun subscribeFbLogin() {
        vm.fbLogin.observe(this, Observer {
            // Loading is hidden before the null check, so a null result also clears it. The user
            // info fetch then runs without an indicator.
            hideLoading()
            if (it != null) {
                OSUserManager.saveUser(it)
                OSUserManager.fetchUserInfo {
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                    finishAffinity()
                }
            }
        })
    }

    private fun subscribeWeChatLogin() {
        // Bound to this activity as subscriber. A null event.user counts as a failed WeChat
        // authorisation. Otherwise the view model checks whether an account exists, and the answer
        // arrives through weChatSignUp or weChatLogin.
        KBus.subscribe<WeChatLoginEvent>(this) { event ->
            if (event.user != null) {
                vm.checkWeChatLoginExsist(event.user)
            } else {
                hideLoading()
                log("wechat login fail")
            }
        }
        vm.weChatAppNotInstalled.observe(this, Observer {
            if (it == true) {
                hideLoading()
                // Opens the Play Store listing for this package. If no app handles the market
                // scheme, it falls back to the web listing.
                val packageName = "com.tencent.mm"
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)))
                }
            }
        })
        // Works like the Facebook sign-up path, except that loading is hidden even when the value
        // is null.
        vm.weChatSignUp.observe(this, Observer {
            hideLoading()
            if (it != null) {
                OSUserManager.signUpUser = it
                val intent = Intent(this, SignUpActivity::class.java)
                startActivity(intent)
                overridePushAnimation()
                finish()
            }
        })
        vm.weChatLogin.observe(this, Observer {
            hideLoading()
            if (it != null) {
                OSUserManager.saveUser(it)
                OSUserManager.fetchUserInfo {
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                    finishAffinity()
                }
            }
        })
    }

}
