/*
 * Immutable pairing of an ingredient id with its name, and equality compares both.
 */
package com.landeria.app.model

data class IngredientDefinition(
    val ingredient_id: Int,
    val ingredient_name: String
)
