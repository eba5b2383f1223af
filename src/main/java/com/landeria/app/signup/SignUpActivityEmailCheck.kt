/*
 * Text-change consumer for the email field that, once the field reports itself valid, asks the
 * view model whether the address is free and feeds the answer into the field's validity stream.
 */
package com.landeria.app.signup

import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import com.landeria.app.R
import com.landeria.app.utils.isValidEmail
import com.landeria.app.utils.s
import io.reactivex.functions.Consumer

class SignUpActivityEmailCheck(private val activity: SignUpActivity) : Consumer<TextViewTextChangeEvent> {
    override fun accept(event: TextViewTextChangeEvent) {
        if (activity.ui.emailField.isValid.value == true) {
            // The server check is skipped only when the text still equals the stored email and a
            // user id already exists.
            if (activity.ui.emailField.text != activity.vm.signupData.email || activity.vm.signupData.user_id == null) {
                activity.vm.apiCheckEmailAvailable(event.view().text.toString()) { available ->
                    activity.ui.emailField.isValid.onNext(available && activity.ui.emailField.text.toString().isValidEmail())
                    if (available) {
                        activity.validateForm()
                    } else {
                        activity.ui.showErrorMsg(s(activity, R.string.error_field_been_taken).replace("{field}", s(activity,R.string.email)))
                    }
                }
            } else {
                // Hides the validation icon when no check is needed.
                activity.ui.emailField.validationImage.alpha = 0f
                activity.validateForm()
            }
        }
    }
}
