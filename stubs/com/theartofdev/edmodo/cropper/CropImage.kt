// Stand-in for the image cropper's entry point (com.theartofdev.edmodo.cropper.CropImage): starts CropImageActivity and reads its result.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
    internal const val EXTRA_SOURCE = "crop_source"
    internal const val EXTRA_GUIDELINES = "crop_guidelines"
    internal const val EXTRA_FIX_ASPECT = "crop_fix_aspect"
    internal const val EXTRA_ASPECT_X = "crop_aspect_x"
    internal const val EXTRA_ASPECT_Y = "crop_aspect_y"
    internal const val EXTRA_RESULT = "crop_result"
    internal const val EXTRA_ERROR = "crop_error"

    /** With no [uri] the crop screen first lets the user pick a picture. */
    fun activity(uri: Uri? = null) = ActivityBuilder(uri)

    fun getActivityResult(data: Intent?) = ActivityResult(data)

    class ActivityBuilder internal constructor(uri: Uri?) {
        private val options = Bundle().apply { putParcelable(EXTRA_SOURCE, uri) }

        fun setGuidelines(guidelines: CropImageView.Guidelines) = apply { options.putSerializable(EXTRA_GUIDELINES, guidelines) }

        fun setFixAspectRatio(fix: Boolean) = apply { options.putBoolean(EXTRA_FIX_ASPECT, fix) }

        fun setAspectRatio(x: Int, y: Int) = apply {
            options.putInt(EXTRA_ASPECT_X, x)
            options.putInt(EXTRA_ASPECT_Y, y)
        }

        fun start(activity: Activity) = activity.startActivityForResult(
                Intent(activity, CropImageActivity::class.java).putExtras(options), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
    }

    class ActivityResult internal constructor(private val data: Intent?) {
        /** The cropped picture; only a successful crop has one. */
        val uri: Uri get() = data?.getParcelableExtra(EXTRA_RESULT) ?: throw IllegalStateException("no cropped picture", error)
        val error: Exception? get() = data?.getSerializableExtra(EXTRA_ERROR) as Exception?
    }
}
