/*
 * Retry action that resubmits sign-up by calling the done button's click listener.
 */
package com.landeria.app.signup

internal class SignUpDoneClickLambda(val activity: SignUpActivity) : () -> Unit {
    override fun invoke() {
        activity.ui.doneButton.callOnClick()
    }
}
