/*
 * Opens the product report screen with the loaded product's id, then plays the push transition.
 */
package com.landeria.app.product.detail

import android.content.Intent
import com.landeria.app.report.ProductReportActivity
import java.io.Serializable

internal class ProductDetailsReportLauncher(
    private val activity: ProductDetailsActivity
) {
    operator fun invoke() {
        // Request code -1 means no result comes back to this activity.
        activity.startActivityForResult(Intent(activity, ProductReportActivity::class.java).apply {
            // Null when no product response has arrived yet.
            putExtra("product_id", activity.vm.productResponse.value?.product_id as Serializable?)
        }, -1, null)
        activity.overridePushAnimation()
    }
}
