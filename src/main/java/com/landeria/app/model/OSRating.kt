/*
 * Holds one user's rating; only comment, rating and user_id count in equals.
 */
package com.landeria.app.model

data class OSRating(val comment: String, val rating: Int, val user_id: Int) {
    var created_time: Int? = null
    var display_name: String? = null
    var user_photo: String? = null
}
