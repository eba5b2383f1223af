/*
 * Holds constants and mutable state shared across the process, such as field definitions and
 * deep-link targets, plus a date pattern chosen from the user's language.
 */
package com.landeria.app.misc

import com.landeria.app.model.OSResponse

object OSGlobal {

    const val DEVELOP_MODE = false
    const val magic = "MAGIC_KEY_PLACEHOLDER"
    const val itemPerPage = 20
    var isNetworkingAvailable = true
    var encodedImageData: String? = null

    var fieldDefinitions: OSResponse.FieldDefinitionResponse? = null
    var copywritings: OSResponse.CopywritingResponse? = null

    var deepLinkProductId: Int? = null
    var deepLinkHost: String? = null

    fun globalDateFormat(): String {
        // getUserLanguage never returns null. A Chinese setting gives a year-first numeric
        // pattern, and anything else, such as "en", gives day, abbreviated month and year.
        val lang = OSUserManager.getUserLanguage()
        return when(lang) {
            "zh-CN", "zh-TW" -> "yyyy/MM/dd"
            else -> "dd MMM yyyy"
        }
    }

}
