/*
 * Pairs the current and new password strings in one immutable value.
 */
package com.landeria.app.model

data class ChangePassword(
    val current_password: String,
    val new_password: String
)
