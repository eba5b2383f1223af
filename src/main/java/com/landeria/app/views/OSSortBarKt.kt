/*
 * Anko DSL builders that add an OSSortBar to a parent ViewManager, either bare or with an init
 * block run on the new bar.
 */
package com.landeria.app.views

import android.view.ViewManager
import org.jetbrains.anko.AnkoViewDslMarker
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.sortBar(): OSSortBar {
    return ankoView({ OSSortBar(it) }, theme = 0) {}
}

inline fun ViewManager.sortBar(init: (@AnkoViewDslMarker OSSortBar).() -> Unit): OSSortBar {
    return ankoView({ OSSortBar(it) }, theme = 0, init = init)
}
