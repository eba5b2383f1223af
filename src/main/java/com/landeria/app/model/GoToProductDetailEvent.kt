/*
 * Carries one OSProduct as an immutable value with data-class equality.
 */
package com.landeria.app.model

data class GoToProductDetailEvent(
    val product: OSProduct
)
