/*
 * Pairs a text string with a language string in one immutable value.
 */
package com.landeria.app.model

data class IdentifyText(
    val text: String,
    val language: String
)
