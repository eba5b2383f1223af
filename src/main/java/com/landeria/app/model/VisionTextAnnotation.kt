package com.landeria.app.model

/**
 * 图片文字识别POJO
 */
data class VisionTextAnnotation(
    val locale: String?,
    val description: String
) {

}
