/*
 * Bundles a language string and an email address into one immutable value.
 */
package com.landeria.app.model

data class ForgetPasswordPayload(
    val lang: String,
    val email: String
)
