/*
 * Carries a single product_id as a minimal product reference.
 */
package com.landeria.app.model

data class ProductIDOnly(val product_id: Int)
