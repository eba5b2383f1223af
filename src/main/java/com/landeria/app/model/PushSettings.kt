/*
 * Pairs a device token with a setting. notification_service defaults to "GCM".
 */
package com.landeria.app.model

data class PushSettings(
        val device_token: String,
        val setting: String,
        val notification_service: String = "GCM")
