/*
 * Holds one product id, and equals and hashCode use only it.
 */
package com.landeria.app.model

data class ProductSavedEvent(val productId: Int)
