/*
 * Parcelable, immutable pairing of a health condition id with its definition text.
 */
package com.landeria.app.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class HealthConditionDefinition(
    val health_condition_id: Int,
    val health_condition_definition: String
) : Parcelable
