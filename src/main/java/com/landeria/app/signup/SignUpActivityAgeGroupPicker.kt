/*
 * Click handler that shows a picker of the loaded age groups, then puts the chosen label on the
 * button and its id in the sign-up data before revalidating.
 */
package com.landeria.app.signup

import android.view.View
import com.landeria.app.R
import com.landeria.app.model.FieldDefinition
import com.landeria.app.misc.OSGlobal
import com.landeria.app.utils.buildPicker
import com.landeria.app.utils.s

class SignUpActivityAgeGroupPicker(private val activity: SignUpActivity):  (View?) -> Unit {
    override fun invoke(view: View?) {
        // Does nothing until field definitions have loaded.
        val age_groups = OSGlobal.fieldDefinitions?.age_groups ?: return
        buildPicker(age_groups, activity, s(activity, R.string.age_group), -1, false) { i: Int, definition: FieldDefinition? ->
            activity.ui.ageGroupButton.text = definition?.definition
            activity.vm.signupData.age_group = definition?.id
            activity.validateForm()
        }
    }
}
