/*
 * Retry action that resubmits the profile update by calling the done button's click listener.
 */
package com.landeria.app.signup

internal class SignUpUpdateDoneClickLambda(val activity: SignUpActivity) : () -> Unit {
    override fun invoke() {
        activity.ui.doneButton.callOnClick()
    }
}
