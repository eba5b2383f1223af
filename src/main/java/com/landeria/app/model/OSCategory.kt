/*
 * Parcelable category record whose parceling code Parcelize generates; only photo_url may be null.
 */
package com.landeria.app.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class OSCategory(val id: Int, val name: String, val photo_url: String?, val sub_category: Boolean) :
    Parcelable
