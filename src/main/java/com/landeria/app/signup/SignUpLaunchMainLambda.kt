/*
 * Last step of email sign-up: opens MainActivity and finishes every activity with this affinity,
 * so Back cannot return to sign-up.
 */
package com.landeria.app.signup

import android.content.Intent
import com.landeria.app.base.MainActivity
import com.landeria.app.model.OSUser

internal class SignUpLaunchMainLambda(val parent: SignUpSignInResultLambda) : (OSUser?) -> Unit {
    override fun invoke(user: OSUser?) {
        parent.parent.parent.activity.run {
            val intent = Intent(this, MainActivity::class.java)
            // A negative request code means no result is delivered back.
            startActivityForResult(intent, -1, null)
            finishAffinity()
        }
    }
}
