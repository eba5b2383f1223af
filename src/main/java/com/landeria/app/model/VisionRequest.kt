/*
 * Nested data classes build one image text recognition request, where the root pairs an image with
 * the features requested for it.
 */
package com.landeria.app.model

/**
 * 图片文字识别Request POJO
 * @param requests RequestPayload
 */
data class VisionRequest(
    val requests: VisionRequestRoot
) {

    /**
     * A single root, not a list.
     */
    data class VisionRequestRoot(
        val image: VisionRequestContent,
        val features: List<VisionRequestFeature>
    )

    /**
     * Image data is carried as a string.
     */
    data class VisionRequestContent(
        val content: String
    )

    /**
     * Each entry names one feature type.
     */
    data class VisionRequestFeature(
        val type: String
    )
}
