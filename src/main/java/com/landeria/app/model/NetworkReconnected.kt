/*
 * Holds one integer status in an immutable value, and equality compares it.
 */
package com.landeria.app.model

data class NetworkReconnected(
    val status: Int
)
