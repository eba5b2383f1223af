/*
 * Holds health field definitions and the integers the user has selected from them.
 */
package com.landeria.app.signup

import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.FieldDefinition

class HealthListViewModel:BaseViewModel() {
    var definitions:List<FieldDefinition>? = null
    var selected:MutableList<Int> = mutableListOf()


}
