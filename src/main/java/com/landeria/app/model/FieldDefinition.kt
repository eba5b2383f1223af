/*
 * Parcelable record whose only mutable field is the selected flag, defaulting to false.
 */
package com.landeria.app.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class FieldDefinition(
    val id: Int,
    val definition: String,
    var selected: Boolean = false
) : Parcelable
