/*
 * Click handler that clears every gender button, selects the clicked one, stores the matching
 * gender and revalidates.
 */
package com.landeria.app.signup

import android.view.View
import com.landeria.app.model.OSUser
import com.landeria.app.views.OSButton

class SignUpActivityGenderSelection(val activity: SignUpActivity, private val genderButtons: List<OSButton>) :  (View?) -> Unit {
    override fun invoke(view: View?) {
        for (button in genderButtons) {
            button.isSelected = false
        }
        view?.isSelected = true
        // Tag 1 maps to M, 2 to F, and any other or missing tag to U.
        activity.vm.signupData.gender = when (view?.tag) {
            1 -> OSUser.Gender.M
            2 -> OSUser.Gender.F
            else -> OSUser.Gender.U
        }
        activity.validateForm()
    }
}
