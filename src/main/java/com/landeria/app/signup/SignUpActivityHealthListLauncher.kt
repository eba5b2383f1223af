/*
 * Click handler that opens the health list screen for a result, passing any chosen condition ids
 * under the healths extra.
 */
package com.landeria.app.signup

import android.content.Intent
import android.view.View
import com.landeria.app.share.HealthListActivity

class SignUpActivityHealthListLauncher(private val activity: SignUpActivity) : (View?) -> Unit {
    override fun invoke(view: View?) {
        val intent = Intent(activity, HealthListActivity::class.java)
        if (activity.vm.signupData.health_conditions != null) {
            intent.putIntegerArrayListExtra("healths", ArrayList(activity.vm.signupData.health_conditions!!))
        }
        // Request code 1000 identifies this result when it returns.
        activity.startActivityForResult(intent, 1000)
    }
}
