package com.landeria.app.signup

internal object ClearTopIntentLambda : (android.content.Intent) -> Unit {
    override fun invoke(p1: android.content.Intent) {
        // Added, not set, so flags already on the intent are kept.
        p1.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
