/*
 * Models a product as a parcelable data class: Parcelize writes only the constructor fields, and
 * equals and copy use only those too, so body properties such as ingredients and barcode are left
 * out of all three and reset to their initializers after unparceling.
 */
package com.landeria.app.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class OSProduct(val back_photo_url: String?, val banned_ingredient_alert: Boolean?,
                     val health_condition_alert: Boolean?, val created_time: Int, val description: String,
                     val front_photo_url: String?, val isce_category: String, val isce_rating: @kotlinx.android.parcel.RawValue Any,
                     val product_id: Int, val product_name: String, val product_status: String?, val owned_info: OSProductOwnedInfo?): Parcelable {

    @Parcelize
    data class OSProductOwnedInfo(var acquired_from: String? = null, var comment: String? = null, var days_left: Int = 0, var expiry_time: Long? = 0, var instance: Int = 0,
                                  var purchase_time: Long? = 0, var expired: Boolean? = null): Parcelable

    enum class Sorting(val str: String) {
        Name("name"),
        RatingDesc("rating_desc"),
        RatingAsc("rating_asc")
    }

    var category: String? = null
    var modified_time: Int? = null
    var contributed_by: String? = null
    var ingredients: List<OSIngredient>? = null
    var is_saved: Boolean? = false
    var barcode: String? = null

    /**
     * A String rating yields "?"; a number loses a trailing .0, so 4.0 shows as "4" while 3.5
     * stays "3.5".
     */
    fun ratingFormatted(): String {
        return if (isce_rating is String) "?" else isce_rating.toString().replace(".0", "")
    }

}
