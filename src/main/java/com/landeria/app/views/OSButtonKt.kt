/*
 * Anko DSL builders create an OSButton of the given type, normal by default, apply init, then add
 * it to the enclosing layout.
 */
package com.landeria.app.views

import android.view.ViewManager

import org.jetbrains.anko.custom.ankoView

fun ViewManager.osButton(init: OSButton.() -> Unit): OSButton = ankoView({ OSButton(it, OSButton.ButtonType.normal) }, theme = 0) { init() }
fun ViewManager.osButton(type: OSButton.ButtonType, init: OSButton.() -> Unit): OSButton = ankoView({ OSButton(it, type) }, theme = 0) { init() }
