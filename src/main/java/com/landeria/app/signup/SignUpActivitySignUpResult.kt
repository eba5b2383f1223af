/*
 * Callback for the sign-up request that, on success, saves the returned user, fetches its info and
 * starts the main screen; on failure it clears the password and shows an error alert.
 */
package com.landeria.app.signup

import android.content.Intent
import com.landeria.app.R
import com.landeria.app.base.MainActivity
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSUser
import com.landeria.app.utils.s

class SignUpActivitySignUpResult(val activity: SignUpActivity): (Boolean, OSUser?) -> Unit {
    override fun invoke(isNewUser: Boolean, user: OSUser?) {
        activity.finish()
        if (user != null) {
            OSUserManager.saveUser(user)
            // The main screen starts only after user info is fetched.
            OSUserManager.fetchUserInfo {
                val intent = Intent(activity, MainActivity::class.java)
                // Clearing the task drops earlier screens from the back stack.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivityForResult(intent, -1)}
        } else {
            activity.ui.passwordField.textfield.setText("")
            activity.showAlert(s(activity, R.string.error), s(activity, R.string.error_signin_failed), s(activity, R.string.okay))
        }
    }
}
