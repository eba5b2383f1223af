/*
 * A report with a comment. user_id defaults to the current user's id when the report is created,
 * or null if there is none.
 */
package com.landeria.app.model

import com.landeria.app.misc.OSUserManager

data class ProductReport(
        val comment: String,
        val user_id: Int? = OSUserManager.currentUser?.user_id,
        var back_photo_file_format: String? = null,
        var front_photo_file_format: String? = null)
