/*
 * Ends a profile update after any photo upload by hiding the loading view and closing the
 * activity; the response is not read.
 */
package com.landeria.app.signup

import com.landeria.app.model.OSResponse

internal class SignUpUpdatedLambda(val parent: SignUpUpdateResponseObserver, val response: OSResponse.UserCreateResponse) : () -> Unit {
    override fun invoke() {
        parent.activity.run {
            hideLoading()
            finish()
        }
    }
}
