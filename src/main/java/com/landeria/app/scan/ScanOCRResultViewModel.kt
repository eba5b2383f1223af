/*
 * Drives the OCR result screen: apiOCRWithGoogleVision sends the image string held in
 * encodedImageData to the vision API for text detection, and apiIdentifyIngredients posts an
 * IdentifyText body to the ingredient lookup. Each call reports only through its own LiveData. A
 * failed request and a non-200 reply both set null, so observers cannot tell them apart. Set
 * encodedImageData before calling apiOCRWithGoogleVision; otherwise the call does nothing and no
 * value is posted.
 */
package com.landeria.app.scan

import android.arch.lifecycle.MutableLiveData
import com.landeria.app.api.API
import com.landeria.app.api.VisionAPI
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.model.IdentifyText
import com.landeria.app.model.OSIngredient
import com.landeria.app.model.VisionRequest
import com.landeria.app.model.VisionTextAnnotation
import com.landeria.app.share.ProductIngredientAdapter
import timber.log.Timber

class ScanOCRResultViewModel : BaseViewModel() {
    var dataAdapter: ProductIngredientAdapter? = null
    var encodedImageData: String? = null
    var currentCategory = "I"

    var annotationResponse = MutableLiveData<List<VisionTextAnnotation>?>()
    var ingredientResponse = MutableLiveData<List<OSIngredient>?>()

//    Start of function returns and helpers
    fun apiOCRWithGoogleVision() {
//        Prepare API call...
        encodedImageData?.let{
            // TEXT_DETECTION is the only feature requested, so the reply's textAnnotations holds
            // the recognized text blocks.
            val features = listOf(VisionRequest.VisionRequestFeature("TEXT_DETECTION"))
            val visionImage = VisionRequest.VisionRequestContent(it)
            val visionRequestRoot = VisionRequest.VisionRequestRoot(visionImage, features)
            val request = VisionRequest(visionRequestRoot)

//            Make API call...
            VisionAPI.imageAnnotate(request)
                .routeAsyncToUI()
                .subscribe(
                    { rawResponse ->
                        when (rawResponse.code()) {
                            200 -> {
                                // A 200 reply with no body, or with no textAnnotations, also posts
                                // null, the same as a failure.
                                annotationResponse.value = rawResponse.body()?.textAnnotations
                            }
                            else -> {
                                annotationResponse.value = null
                            }
                        }
                    },
                    { error ->
                        Timber.e(error)
                        annotationResponse.value = null
                    }
                )
        }
    }

    fun apiIdentifyIngredients(body: IdentifyText) {
        API.identifyIngredients(body)
            .routeAsyncToUI()
            .subscribe(
                { rawResponse ->
                    when (rawResponse.code()) {
                        200 -> {
                            // The whole body is the ingredient list, and a 200 reply with no body
                            // posts null.
                            ingredientResponse.value = rawResponse.body()
                        }
                        else -> {
                            ingredientResponse.value = null
                        }
                    }
                },
                { error ->
                    Timber.e(error)
                    ingredientResponse.value = null
                }
            )
    }
}
