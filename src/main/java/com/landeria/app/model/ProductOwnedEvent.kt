/*
 * Holds one product id, and equality compares only that id.
 */
package com.landeria.app.model

data class ProductOwnedEvent(val productId: Int)
