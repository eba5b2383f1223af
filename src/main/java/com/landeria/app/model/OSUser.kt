/*
 * Models a user account. The constructor sets only user_id, and every other field is mutable and
 * filled in later. createAnonymousUser puts one random UUID into email, password and display_name
 * and sets login_type to 4. onlyFieldForUpdate later strips those values before an update.
 */
package com.landeria.app.model

import java.util.UUID

data class OSUser(val user_id: Int? = null) {
    var email: String? = null
    var phone: String? = null
    var password: String? = null
    var facebook: String? = null
    var referrer: String? = null

    var display_name: String? = null
    var photo_url: String? = null
    var photo_file_format: String? = null

    @UserGender
    var gender: Gender? = null
    var age_group: Int? = null
    var health_conditions: List<Int>? = null
    var identity: String? = null

    var created_time: Int? = null
    var login_type: Int? = 0
    var login_id: String? = null
    var token: String? = null
    var total_user_points: Int? = 0
    var notification_service = "GCM"
    var device_token: String? = null

    /**
     * Changes this instance and returns it rather than a copy, so the caller's own object loses
     * these values too.
     */
    fun onlyFieldForUpdate(): OSUser {
        // clear fields that are not meant to be sent with an update
        this.created_time = null
        this.token = null
        this.total_user_points = null
        // anonymous users keep their generated display name and email local
        if (this.login_type == 4) {
            this.display_name = null
            this.email = null
        }
        return this
    }

    enum class Gender { M, F, U }

    companion object {
        fun createAnonymousUser(): OSUser {
            val id = UUID.randomUUID().toString()
            return OSUser().apply {
                email = id
                password = id
                login_type = 4
                display_name = id
            }
        }
    }
}
