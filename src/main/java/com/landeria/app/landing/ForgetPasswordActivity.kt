/*
 * Shows the forgot-password screen and enables the reset button only while the email field reports
 * a valid value. A tap sends the trimmed email to the view model. viewDidLoad calls setupViewModel
 * before subscribing to vm.forgetSuccess, and setupUI builds the layout and wires the button.
 * Every non-null result hides the loading indicator. SUCCESS and NOTFOUND both finish the screen
 * with RESULT_OK, while FAIL shows a network error and leaves the screen open.
 */
package com.landeria.app.landing

import android.app.Activity
import android.arch.lifecycle.Observer
import android.os.Bundle
import com.landeria.app.base.BaseVmActivity
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.sdk25.coroutines.onClick

class ForgetPasswordActivity : BaseVmActivity<ForgetPasswordViewModel>(){

    lateinit var ui : ForgetPasswordUI

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)
        setupViewModel(ForgetPasswordViewModel::class.java)
        subscribeForgetResponse()

    }

    override fun setupUI() {
        super.setupUI()

        ForgetPasswordUI().also { it.setContentView(this) }.also { this.ui = it }
        ui.emailField
                .isValid
                .subscribe { b ->
                    if(b == true){
                        ui.resetButton.alpha = 1.0f
                        ui.resetButton.isEnabled = true
                    }else if(b == false){
                        ui.resetButton.alpha = 0.5f
                        ui.resetButton.isEnabled = false
                    }
                }

        ui.resetButton.onClick {
            dismissKeyboard()
            showLoading()
            vm.apiForgetPassword(ui.emailField.text.toString().trim())
        }
    }

    private fun subscribeForgetResponse() {
        vm.forgetSuccess.observe(this, Observer { r->
            hideLoading()
            // A null result only hides the loading indicator and leaves the screen as it is.
            if(r != null){
                when(r){
                    ForgetPasswordViewModel.ForgetResponseCode.SUCCESS,
                    ForgetPasswordViewModel.ForgetResponseCode.NOTFOUND ->{
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    ForgetPasswordViewModel.ForgetResponseCode.FAIL ->
                        showNetworkError()
                }
            }
        })

    }
}
