/*
 * Marks an intent so that launching it closes any activities sitting above an existing instance of
 * its target.
 */
package com.landeria.app.signup

internal object ClearTopIntentLambda : (android.content.Intent) -> Unit {
    override fun invoke(intent: android.content.Intent) {
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
