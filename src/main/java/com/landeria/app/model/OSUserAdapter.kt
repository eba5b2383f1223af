/*
 * Converts OSUser.Gender to and from its enum name, for values qualified with @UserGender.
 */
package com.landeria.app.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class OSUserAdapter {
    @ToJson
    fun toJson(@UserGender gender: OSUser.Gender): String {
        return gender.name
    }

    @FromJson
    @UserGender
    fun fromJson(genderStr: String): OSUser.Gender {
        // An empty string gives U. A non-empty string that matches no constant, such as "X", gives
        // M.
        return if (genderStr.isEmpty()) {
            OSUser.Gender.U
        } else {
            // reverse lookup by the enum name
            OSUser.Gender.values().firstOrNull { it.name == genderStr } ?: OSUser.Gender.M // default
        }
    }
}
