/*
 * Text-change consumer for the referral field that runs the email availability check and, on the
 * UI thread, shows or hides the invalid-referrer message.
 */
package com.landeria.app.signup

import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import com.landeria.app.utils.isValidEmail
import io.reactivex.functions.Consumer

class SignUpActivityReferralCheck(private val activity: SignUpActivity) : Consumer<TextViewTextChangeEvent> {
    override fun accept(event: TextViewTextChangeEvent) {
        if (event.view().text.toString().isNotEmpty()) {
            activity.vm.apiCheckEmailAvailable(event.view().text.toString()) { isAvailable ->
                activity.runOnUiThread {
                    // A referrer counts as valid only when the text is a well-formed email that is
                    // not available, so an unregistered address is flagged invalid.
                    if (!(activity.ui.referralCodeTextfield.text.toString().isValidEmail() && !isAvailable)) {
                        activity.ui.showInvalidReferrer(true)
                    } else {
                        activity.ui.showInvalidReferrer(false)
                        activity.referrerValid = true
                    }
                    activity.validateForm()
                }
            }
        } else {
            // An empty field is accepted without a server call.
            activity.runOnUiThread {
                activity.referrerValid = true
                activity.ui.showInvalidReferrer(false)
            }
        }
    }
}
