/*
 * Shows the given text in a popup anchored to the activity's health alert icon each time the
 * instance is invoked.
 */
package com.landeria.app.product.detail

import com.landeria.app.views.OSPopUpWindow
import org.jetbrains.anko.dip

internal class ProductDetailsHealthAlertPopup(
    private val popupText: String,
    private val activity: ProductDetailsActivity
) {
    operator fun invoke() {
        // Each call builds a new popup, and its offset is 10 dp converted to pixels and negated.
        OSPopUpWindow(
            activity.self,
            OSPopUpWindow.PopUpWindowsType.TEXT
        ).apply {
            textView.text = popupText

        }.showOnAnchor(
            activity.ui.healthAlertIcon,
            2,
            3,
            -activity.dip(10),
            0
        )
    }
}
