/*
 * Backs a product creation screen. Each api method sends one request through routeAsyncToUI,
 * subscribes, and posts the outcome into a MutableLiveData that the UI observes. Failures post
 * null, or false for reviews, so observers must treat null as an error. Callers fill createRequest
 * and encodedImageData before calling the method that reads them.
 */
package com.landeria.app.product.create

import android.arch.lifecycle.MutableLiveData

import com.landeria.app.api.API
import com.landeria.app.api.VisionAPI
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.BaseViewModel
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSProduct
import com.landeria.app.model.OSRating
import com.landeria.app.model.OSResponse
import com.landeria.app.model.VisionRequest
import com.landeria.app.model.VisionTextAnnotation
import com.landeria.app.product.create.model.ProductCreateRequest
import com.landeria.app.utils.log

import retrofit2.HttpException

import timber.log.Timber

class ProductCreateViewModel: BaseViewModel() {
	/**
	 * apiCreateProduct sends this object as it stands, so its fields must be set before that call.
	 */
	val createRequest = ProductCreateRequest()
	val createProductResponse = MutableLiveData<OSResponse.ProductCreateResponse>()
	/**
	 * Only HttpException failures land here; any other error posts null to createProductResponse
	 * instead.
	 */
	val createProductErrorResponse = MutableLiveData<HttpException>()

	val barcodeProductResponse = MutableLiveData<OSProduct>()

	val writeReview = MutableLiveData<Boolean>()

	// ocr
	var encodedImageData: String? = null
	var annotationResponse: MutableLiveData<List<VisionTextAnnotation>> = MutableLiveData()

	fun apiCreateProduct() {
		// A missing current user sends user id 0.
		API.createProduct(
				OSUserManager.currentUser?.user_id ?: 0,
				createRequest
		).routeAsyncToUI().subscribe(
				{
					log("create product api succes")
					createProductResponse.value = it
				},
				{
					log("create product api error")

					if (it is HttpException)
						createProductErrorResponse.value = it
					else
						createProductResponse.value = null
				}
		)
	}

	fun apiProductRating(productId: Int?, rating: Int, review: String) {
		// A null id returns without posting to writeReview, so observers see no change.
		if (productId == null) return

		val userId = OSUserManager.currentUser?.user_id ?: 0
		val ratingBody = OSRating(review, rating, userId)
		API.postReviews(productId, ratingBody).routeAsyncToUI().subscribe(
				{
					writeReview.value = true
				},
				{
					log("write review in create product api fail")
					writeReview.value = false
				}
		)
	}

	fun apiOCRWithGoogleVision() {

		// A null encodedImageData sends nothing and leaves annotationResponse untouched.
		encodedImageData?.let { encodedImageData ->

			val request = VisionRequest(VisionRequest.VisionRequestRoot(
					VisionRequest.VisionRequestContent(encodedImageData),
					listOf(
							VisionRequest.VisionRequestFeature("TEXT_DETECTION")
					)
			))

			VisionAPI.imageAnnotate(request)
					.routeAsyncToUI().subscribe(
							{ response ->

								if (response.code() != 200) {
									annotationResponse.value = null
								} else {
									annotationResponse.value = response.body()?.textAnnotations
								}
							},
							{
								Timber.e(it)
								annotationResponse.value = null
							}
					)
		}
	}

	fun apiSearchWithBarcode(code:String) {
		API.getProductByBarcode(code)
				.routeAsyncToUI()
				.subscribe(
						{
							// Only 200 yields a product; a 404, for example, posts null, the same
							// as a transport error.
							when (it.code()) {
								200 -> barcodeProductResponse.value = it.body()
								else -> barcodeProductResponse.value = null
							}
						},
						{
							barcodeProductResponse.value = null
						}
				)
	}


}
