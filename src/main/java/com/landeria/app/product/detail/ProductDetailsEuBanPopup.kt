/*
 * Shows the given text in a popup anchored to the activity's EU ban icon each time the instance is
 * invoked.
 */
package com.landeria.app.product.detail

import com.landeria.app.views.OSPopUpWindow
import org.jetbrains.anko.dip

internal class ProductDetailsEuBanPopup(
    private val popupText: String,
    private val activity: ProductDetailsActivity
) {
    operator fun invoke() {
        // Each call builds a new popup, and dip(14) converts to pixels, so the negated offset
        // scales with screen density.
        OSPopUpWindow(activity.self, OSPopUpWindow.PopUpWindowsType.TEXT).apply {
            textView.text = popupText
        }.showOnAnchor(
            activity.ui.euBanIcon,
            2,
            3,
            -activity.dip(14),
            0
        )
    }
}
