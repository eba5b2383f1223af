package com.landeria.app.home.main

import android.content.Intent

import com.landeria.app.model.HealthConditionDefinition

/**
 * Puts this condition under "condition", the extra HealthConditionProductActivity reads.
 */
fun HealthConditionDefinition.conditionIntentConfigurator(): Intent.() -> Unit = {
    putExtra("condition", this@conditionIntentConfigurator)
}
