/*
 * Anko DSL builders that add an OSSettingItem to a parent ViewManager and run the caller's init
 * block on it; the form without a type uses ItemType.normal.
 */
package com.landeria.app.views

import android.view.ViewManager
import org.jetbrains.anko.AnkoViewDslMarker
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.osSettingItem(type: OSSettingItem.ItemType, init: (@AnkoViewDslMarker OSSettingItem).() -> Unit): OSSettingItem {
    return ankoView({ OSSettingItem(it, type) }, theme = 0, init = init)
}

inline fun ViewManager.osSettingItem(init: (@AnkoViewDslMarker OSSettingItem).() -> Unit): OSSettingItem {
    return ankoView({ OSSettingItem(it, OSSettingItem.ItemType.normal) }, theme = 0, init = init)
}
