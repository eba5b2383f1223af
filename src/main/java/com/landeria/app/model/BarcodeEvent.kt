/*
 * Holds one code string in an immutable value with data-class equality.
 */
package com.landeria.app.model

data class BarcodeEvent(
    val code: String
)
