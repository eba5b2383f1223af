/*
 * Opens the owned-item edit screen for the product loaded in the view model, passing its id and
 * name, then plays the push transition.
 */
package com.landeria.app.product.detail

import android.content.Intent
import com.landeria.app.product.owned.ownedEdit.OwnedEditActivity
import java.io.Serializable

internal class ProductDetailsOwnedEditLauncher(
    private val activity: ProductDetailsActivity
) {
    operator fun invoke() {
        // A negative request code means no result is delivered back, so this acts like a plain
        // startActivity.
        activity.startActivityForResult(Intent(activity, OwnedEditActivity::class.java).apply {
            // If no product response has loaded yet, both extras are stored as null.
            putExtra("product_id", activity.vm.productResponse.value?.product_id as Serializable?)
            putExtra("product_name", activity.vm.productResponse.value?.product_name)
        }, -1, null)
        activity.overridePushAnimation()
    }
}
