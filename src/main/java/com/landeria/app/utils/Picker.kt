package com.landeria.app.utils

import android.app.Activity
import android.app.AlertDialog
import com.landeria.app.model.FieldDefinition

/**
 * A dialog listing the definitions. Single choice: a tap picks one, calls onPick and closes.
 * Multiple choice: each tap toggles the definition's selected and calls onPick.
 */
fun buildPicker(items: List<FieldDefinition>, activity: Activity, title: String, selectedIndex: Int, multiple: Boolean, onPick: (Int, FieldDefinition?) -> Unit) {
    val names = items.map { it.definition }.toTypedArray()
    val builder = AlertDialog.Builder(activity).setTitle(title)
    if (multiple) {
        builder.setMultiChoiceItems(names, items.map { it.selected }.toBooleanArray()) { _, which, checked ->
            items[which].selected = checked
            onPick(which, items[which])
        }.setPositiveButton(android.R.string.ok, null)
    } else {
        builder.setSingleChoiceItems(names, selectedIndex) { dialog, which ->
            onPick(which, items.getOrNull(which))
            dialog.dismiss()
        }
    }
    builder.show()
}
