/*
 * Holds the response bodies the app reads from its server and from WeChat, as plain data classes.
 * The @Json names show Moshi maps them from JSON, so property names, often snake_case, must match
 * the JSON keys. Photo-upload responses carry an UploadPhotoInfo, whose header block toMap turns
 * into a plain string map for an HTTP request.
 */
package com.landeria.app.model

import com.squareup.moshi.Json

object OSResponse {
    /**
     * Every field is nullable with a null default, so callers must handle absent values.
     */
    data class SystemResponse(val android_latest_version: String? = null,
                              val android_required_version: String? = null,
                              val point_system_guide: String? = null,
                              val terms_and_conditions: String? = null)

    data class FieldDefinitionResponse(val age_groups: List<FieldDefinition>,
                                       val health_conditions: List<FieldDefinition>,
                                       val login_types: List<FieldDefinition>,
                                       val text_resources: List<StringDefinition>
    )

    data class CopywritingResponse(
            val about_1source_url: String,
            val contact_1source_url: String,
            val methodologies_url: String,
            val point_system_url: String,
            val privacy_policy_url: String,
            val terms_and_conditions_url: String
    )

    data class RatingResponse(val overall_rating: Int, val ratings: List<OSRating>)

    /**
     * headers may be null, so callers check it before calling toMap.
     */
    data class UploadPhotoInfo(val url: String, val headers: UploadPhotoInfoHeader?, val filename: String)

    data class UploadPhotoInfoHeader(
            val  Date: String,
            val Authorization: String,
            @Json(name = "Content-Type") val contentType: String,
            @Json(name = "x-amz-acl") val acl: String?) {
        /**
         * Date, Content-Type and Authorization are always included. x-amz-acl is added only when
         * acl is non-null, so a null acl gives three entries and never a null value.
         */
        fun toMap(): HashMap<String, String> {
            val map = hashMapOf(
                    "Date" to this.Date,
                    "Content-Type" to this.contentType,
                    "Authorization" to this.Authorization
            )
            this.acl?.let {
                map["x-amz-acl"] = it
            }
            return map
        }
    }

    data class ProductCreateResponse(val product: OSProduct?, val upload_front_photo_info: UploadPhotoInfo?, val upload_back_photo_info: UploadPhotoInfo?)
    data class UserCreateResponse(val user: OSUser, val upload_photo_info: UploadPhotoInfo?)
    data class ReportCreateResponse(val product: OSProduct?, val upload_front_photo_info: UploadPhotoInfo?, val upload_back_photo_info: UploadPhotoInfo?)

    data class PushStatusResponse(val push_notification: Boolean)
    data class ExpiryCountResponse(val owned_product_expiry_count: Int)

    data class WeChatGetAccessTokenResponse(val access_token: String?, val openid: String?)
    data class WeChatUserInfoResponse(val nickname: String?, val sex: Int?, val headimgurl: String?)
}
