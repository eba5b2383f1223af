/*
 * Anko DSL builders that create an OSSearchBar inside any ViewManager.
 */
@file:JvmName("OSSearchBarKt")

package com.landeria.app.views

import android.view.View
import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

fun ViewManager.searchBar(theme: Int = 0): OSSearchBar {
    return ankoView({ OSSearchBar(it) }, theme) {
        // Gives each bar a fresh id; the lambda overload below sets none.
        id = View.generateViewId()
    }
}

inline fun ViewManager.searchBar(init: OSSearchBar.() -> Unit, theme: Int = 0): OSSearchBar {
    return ankoView({ OSSearchBar(it) }, theme, init)
}
