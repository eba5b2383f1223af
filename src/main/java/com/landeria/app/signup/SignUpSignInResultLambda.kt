/*
 * Handles the email sign-in after sign-up by finishing the sign-up activity first. If a user is
 * returned, it saves the user and fetches user info, then launches main. Otherwise it clears the
 * password field and shows a sign-in failure alert.
 */
package com.landeria.app.signup

import com.landeria.app.R
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSUser
import com.landeria.app.utils.s

internal class SignUpSignInResultLambda(val parent: SignUpCreatedLambda) : (Boolean, OSUser?) -> Unit {
    override fun invoke(ok: Boolean, user: OSUser?) {
        parent.parent.activity.run {
            finish()

            // Only whether a user came back picks the branch; the ok flag is not read.
            if (user != null) {
                OSUserManager.saveUser(user)
                OSUserManager.fetchUserInfo(SignUpLaunchMainLambda(this@SignUpSignInResultLambda))
            } else {
                ui.passwordField.textfield.setText("")
                showAlert(s(R.string.error), s(R.string.error_signin_failed), s(R.string.okay))
            }
        }
    }
}
