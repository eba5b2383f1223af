/*
 * Anko DSL builder that adds an unconfigured OSTextArea to the parent.
 */
package com.landeria.app.views

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.osTextArea(): OSTextArea {
    return ankoView({ OSTextArea(it) }, theme = 0) {}
}
