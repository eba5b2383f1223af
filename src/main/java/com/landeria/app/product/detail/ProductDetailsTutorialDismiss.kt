/*
 * Click handler that closes a tutorial overlay by removing its layout from the root view.
 */
package com.landeria.app.product.detail

import android.view.View
import android.view.ViewGroup
import org.jetbrains.anko.constraint.layout._ConstraintLayout

internal class ProductDetailsTutorialDismiss(
    private val layout: _ConstraintLayout,
    private val activity: ProductDetailsActivity,
    private val rootView: ViewGroup
) : (View) -> Unit {
    override operator fun invoke(it: View) {
        // The clicked view is ignored, and only the stored layout is removed.
        rootView.removeView(layout)
    }
}
