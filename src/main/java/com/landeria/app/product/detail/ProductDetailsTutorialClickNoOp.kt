package com.landeria.app.product.detail

import android.view.View

/**
 * Shared click handler that ignores the clicked view.
 */
internal object ProductDetailsTutorialClickNoOp : (View) -> Unit {
    override operator fun invoke(it: View) {}
}
