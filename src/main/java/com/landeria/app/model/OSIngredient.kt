/*
 * Plain data holder for one ingredient; only ingredient_id, ingredient_name and the four isce
 * fields are non-null.
 */
package com.landeria.app.model

/**
 * The isce fields are typed Any, so readers must check each value's runtime type before using it.
 */
data class OSIngredient(
    val applications: String?,
    val cas_rn:String?,
    val hazard_statements: List<String>?,
    val health_benefits:List<String>?,
    val health_concerns:List<String>?,
    val ingredient_id:Int,
    val ingredient_name:String,
    val isce_contact: Any,
    val isce_environment: Any,
    val isce_inhale: Any,
    val isce_swallow: Any,
    val pharmacology: String?,
    val health_condition_alert: Boolean?,
    val banned_ingredient_alert: Boolean?
)
