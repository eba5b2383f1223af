package com.landeria.app.model

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Json Qualifier for user gender.
 */
@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class UserGender {
}
