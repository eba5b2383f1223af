/*
 * Screen for changing a password: text-change events from three fields decide whether the save
 * button is enabled, a save tap passes the current and new password to the view model and starts
 * its request, and the observed response either closes the screen or shows a network error. The ui
 * field is assigned in setupUI and read in viewDidLoad, so setupUI has to run first or the
 * lateinit access throws.
 */
package com.landeria.app.settings.password

import android.arch.lifecycle.Observer
import android.os.Bundle

import com.jakewharton.rxbinding2.widget.RxTextView
import com.landeria.app.R
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.model.ChangePassword
import com.landeria.app.utils.c
import com.landeria.app.utils.isValidPassword

import io.reactivex.rxkotlin.Observables

import okhttp3.ResponseBody

import org.jetbrains.anko.setContentView
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor

class ChangePasswordActivity : BaseVmActivity<ChangePasswordViewModel>() {

    private lateinit var ui: ChangePasswordUI

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)
        // Has to come before the click handler and subscribeChangePassword below, since both read
        // vm.
        setupViewModel(ChangePasswordViewModel::class.java)

        ui.passwordEditText.isNeedValidation = false
        ui.newPasswordEditText.isNeedValidation = false
        ui.confirmPasswordEditText.isNeedValidation = false

        // All three fields feed the check below, so they can be filled in any order.
        val pass = RxTextView.afterTextChangeEvents(ui.passwordEditText.textfield)
        val newPass = RxTextView.afterTextChangeEvents(ui.newPasswordEditText.textfield)
        val confirmPass = RxTextView.afterTextChangeEvents(ui.confirmPasswordEditText.textfield)

        // Save is enabled only when the current and new passwords are valid and the confirmation matches
        Observables.combineLatest(pass, newPass, confirmPass)
            .subscribe {
                // An invalid current password only dims and disables the button and leaves the
                // confirmation label's colour as it was. A valid current password with a valid new
                // one and a differing confirmation turns the label red and disables the button.
                if (ui.passwordEditText.text.toString().isValidPassword()) {
                    if (ui.newPasswordEditText.text.toString().isValidPassword()
                            && ui.confirmPasswordEditText.text == ui.newPasswordEditText.text) {
                        ui.confirmPasswordTextView.textColor = c(R.color.black_26)
                        ui.saveButton.alpha = 1f
                        ui.saveButton.isEnabled = true
                    }
                    else {
                        ui.confirmPasswordTextView.textColor = c(R.color.warning_red)
                        ui.saveButton.alpha = 0.5f
                        ui.saveButton.isEnabled = false
                    }
                }
                else {
                    ui.saveButton.alpha = 0.5f
                    ui.saveButton.isEnabled = false
                }
            }

        ui.saveButton.onClick {
            // Data is stored before the request starts so that apiChangePassword has these two
            // values to use.
            vm.data = ChangePassword(ui.passwordEditText.text.toString(),
                    ui.newPasswordEditText.text.toString())
            vm.apiChangePassword()
        }
        subscribeChangePassword()
    }

    override fun setupUI() {
        super.setupUI()
        ui = ChangePasswordUI().apply { setContentView(this@ChangePasswordActivity) }
    }

    private fun subscribeChangePassword() {
        vm.changeResponse.observe(this, Observer<ResponseBody> {
            // A null response counts as a failure, so the screen stays open and shows the error.
            if (it != null) finish() else showNetworkError()
        })
    }

}
