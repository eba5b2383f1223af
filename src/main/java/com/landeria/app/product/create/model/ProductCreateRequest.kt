/*
 * JSON body for product creation, changed in place before sending. Each property is written under
 * its @Json key; photo formats default to jpg and category to null.
 */
package com.landeria.app.product.create.model

import com.squareup.moshi.Json

data class ProductCreateRequest(
		@Json(name = "expiry_time_frame")
		var expiryTimeFrame: String? = "",
		@Json(name = "category_id")
		var categoryId: Int? = null,
		@Json(name = "name")
		var name: String? = "",
		@Json(name = "back_photo_file_format")
		var backPhotoFileFormat: String? = "jpg",
		@Json(name = "ingredients")
		var ingredients: String? = "",
		@Json(name = "description")
		var description: String? = "",
		@Json(name = "barcode")
		var barcode: String? = "",
		@Json(name = "front_photo_file_format")
		var frontPhotoFileFormat: String? = "jpg"
)
