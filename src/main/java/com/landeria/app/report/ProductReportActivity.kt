package com.landeria.app.report

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore

import com.jakewharton.rxbinding2.widget.RxTextView
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.model.OSResponse
import com.landeria.app.model.ProductReport
import com.landeria.app.utils.disableAndFade
import com.landeria.app.views.ImageUploadPreviewBox
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import org.jetbrains.anko.setContentView
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * Reports a problem with the product of the "product_id" extra: a comment, and optionally front
 * and back photos, which are uploaded once the report is created.
 */
class ProductReportActivity : BaseVmActivity<ProductReportViewModel>() {

    lateinit var ui: ProductReportUI

    // The box the next crop result goes to
    private var uploadImageView: ImageUploadPreviewBox? = null

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        setupViewModel(ProductReportViewModel::class.java)
        vm.productId = intent.getSerializableExtra("product_id") as Int?

        vm.reportResponse.observe(this, Observer {
            it?.let {
                uploadPhotos(listOf(
                        it.upload_front_photo_info to ui.imageUploadFront.content,
                        it.upload_back_photo_info to ui.imageUploadBack.content))
            } ?: run {
                hideLoading()
                showNetworkErrorWithRetry { sendReport() }
            }
        })
    }

    override fun setupUI() {
        super.setupUI()
        ui = ProductReportUI().apply {
            setContentView(this@ProductReportActivity)
        }

        ui.imageUploadFront.onClick { cropPhotoInto(ui.imageUploadFront) }
        ui.imageUploadBack.onClick { cropPhotoInto(ui.imageUploadBack) }
        ui.sendButton.onClick { sendReport() }

        // A report needs a description of the problem; the photos are optional.
        RxTextView.textChanges(ui.commentTextArea).subscribe {
            ui.sendButton.disableAndFade(it.isBlank())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                @Suppress("DEPRECATION")
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, CropImage.getActivityResult(data).uri)
                uploadImageView?.setContent(bitmap)
            }
            uploadImageView = null
        }
    }

    private fun cropPhotoInto(box: ImageUploadPreviewBox) {
        uploadImageView = box
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setFixAspectRatio(true)
                .setAspectRatio(1, 1)
                .start(self)
    }

    private fun sendReport() {
        dismissKeyboard()
        showLoading()

        // A file format is sent only for a photo that will be uploaded.
        vm.report = ProductReport(ui.commentTextArea.text.toString().trim()).apply {
            if (ui.imageUploadFront.content != null) front_photo_file_format = "jpg"
            if (ui.imageUploadBack.content != null) back_photo_file_format = "jpg"
        }
        vm.apiReportProduct()
    }

    /**
     * Uploads each photo that has both a picture and an upload target, one after another, then
     * closes the screen.
     */
    private fun uploadPhotos(uploads: List<Pair<OSResponse.UploadPhotoInfo?, Bitmap?>>) {
        val next = uploads.firstOrNull { it.first != null && it.second != null }
        if (next == null) {
            hideLoading()
            finish()
            overridePopAnimation()
            return
        }
        vm.apiUploadPhoto(self, next.first!!, next.second) {
            uploadPhotos(uploads - next)
        }
    }
}
