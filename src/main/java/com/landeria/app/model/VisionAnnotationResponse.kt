package com.landeria.app.model

/**
 * 图片文字识别response POJO
 * @param textAnnotations 识别文字内容
 */
data class VisionAnnotationResponse(
    val textAnnotations: List<VisionTextAnnotation>
){

}
