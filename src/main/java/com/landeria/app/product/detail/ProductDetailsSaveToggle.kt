/*
 * Toggles the loaded product between saved and unsaved through the view model's API calls, showing
 * a loading state until the callback runs. On success it updates the cached response and the saved
 * icon and posts a ProductSavedEvent, and on failure it only clears the loading state.
 */
package com.landeria.app.product.detail

import cafe.adriel.kbus.KBus
import com.landeria.app.model.ProductSavedEvent

internal class ProductDetailsSaveToggle(
    private val activity: ProductDetailsActivity
) {
    operator fun invoke() {
        activity.showLoading()
        // A missing response counts as unsaved, so the save call is made.
        if (activity.vm.productResponse.value?.is_saved == true) {
            activity.vm.apiDeleteSavedProduct { isSuccess ->
                if (isSuccess) {
                    // Flipping the cached flag makes the next invocation take the other branch.
                    activity.vm.productResponse.value?.is_saved = false
                    activity.ui.setSaved(false)
                    // productId!! throws if the view model holds no id.
                    KBus.post(ProductSavedEvent(activity.vm.productId!!))
                }
                // Runs whether or not the call succeeded, so the loading state is cleared after
                // every callback.
                activity.hideLoading()
            }
        } else {
            activity.vm.apiSaveProduct { isSuccess ->
                if (isSuccess) {
                    activity.vm.productResponse.value?.is_saved = true
                    activity.ui.setSaved(true)
                    KBus.post(ProductSavedEvent(activity.vm.productId!!))
                }
                activity.hideLoading()
            }
        }
    }
}
