/*
 * Anko DSL builders add an OSEditText of the given FieldType, text by default, with an empty init
 * block.
 */
package com.landeria.app.views

import android.view.ViewManager

import org.jetbrains.anko.custom.ankoView

fun ViewManager.osEditText(): OSEditText = ankoView({ OSEditText(it, OSEditText.FieldType.text) }, theme = 0) {}
fun ViewManager.osEditText(type: OSEditText.FieldType): OSEditText = ankoView({ OSEditText(it, type) }, theme = 0) {}
