/*
 * Runs a screen for creating a product: the user fills in a name, barcode, ingredients and
 * description, picks a category, crops a front and a back photo, and can rate the product. The
 * view model's LiveData results and the KBus events from the scanner and category picker feed back
 * into the form. Submitting copies the fields into vm.createRequest. A successful create then
 * uploads the front photo, then the back photo, then sends an optional rating, and ends in
 * createSuccess. The nullable fields scanningField and uploadImageView tell onActivityResult
 * whether a crop belongs to an OCR scan or to a product photo.
 */
package com.landeria.app.product.create

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.arch.lifecycle.Observer
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.widget.Toast

import cafe.adriel.kbus.KBus

import com.landeria.app.R
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.base.MainActivity
import com.landeria.app.model.BarcodeEvent
import com.landeria.app.model.GoToProductDetailEvent
import com.landeria.app.model.OSProduct
import com.landeria.app.model.OSResponse
import com.landeria.app.model.SelectCategoryEvent
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.scan.ScannerActivity
import com.landeria.app.share.CoverCategoryActivity
import com.landeria.app.utils.base64Encode
import com.landeria.app.utils.log
import com.landeria.app.views.ImageUploadPreviewBox
import com.landeria.app.views.OSTextArea
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function3
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import org.jetbrains.anko.setContentView
import org.jetbrains.anko.sdk25.coroutines.onClick

class ProductCreateActivity : BaseVmActivity<ProductCreateViewModel>() {

    // region properties

    lateinit var ui: ProductCreateUI

    /**
     * Carries the combined validity of the name field and both photo boxes; its subscriber in
     * setupUI sets submitBtn.enable from each value.
     */
    private val formValid = PublishSubject.create<Boolean>()
    /**
     * Receives true each time a SelectCategoryEvent is handled in subscribeCategory.
     */
    private val selectedCategory = PublishSubject.create<Boolean>()

    // GOOGLE CLOUD VISION
    private var scanningField: OSTextArea? = null
    /**
     * Holds the preview box, front or back, whose crop was started last. onActivityResult fills it
     * and resets it to null. scanningField above works the same way for the text area that an OCR
     * scan should fill.
     */
    private var uploadImageView: ImageUploadPreviewBox? = null

    /**
     * FileProvider URI of the temp file the camera app writes to; once the capture returns
     * RESULT_OK, this URI is handed to the cropper.
     */
    var ocrPhotoUri: Uri? = null

    /**
     * The codes 10001 and 10002 keep camera capture and permission results apart from the
     * cropper's own CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    val REQUEST_IMAGE_CAPTURE = 10001

    // PERMISSIONS
    val REQUEST_CAMERA_PERMISSION = 10002

    // endregion

    // region LifeCycle

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        // The subscribe calls below read vm, so the view model is set up before them.
        setupViewModel(ProductCreateViewModel::class.java)

        // Bind VM
        subscribeCreateProduct()
        subscribeWriteReview()

        // OCR Function
        subscribeOCRFromVision()

        // Barcode Function
        subscribeBarcodeProduct()

        // SCAN BARCODE
        val barcode = intent.getStringExtra("barcode")
        // With no "barcode" extra, getStringExtra yields null, and that null is what the field
        // receives.
        ui.barCodeField.textfield.setText(barcode)

        // The scanner opened with return_barcode_only posts a BarcodeEvent. The code is looked up
        // through the view model, and setText is wrapped in runOnUiThread so the field is touched
        // on the main thread whichever thread posted the event.
        val barcodeSubscription = KBus.publishSubject.ofType(BarcodeEvent::class.java).subscribe {
            vm.apiSearchWithBarcode(it.code)
            runOnUiThread {
                ui.barCodeField.textfield.setText(it.code)
            }
        }

        // Subscriptions are kept under this activity's key, so KBus.unsubscribe(this) in onDestroy
        // disposes them together.
        KBus.disposables[this].let {
            // Disposables are grouped per activity key. subscribeCategory uses the same pattern,
            // so whichever call runs first creates the CompositeDisposable and the other adds to
            // it.
            var comp = it
            if (comp == null) {
                comp = CompositeDisposable()
                KBus.disposables[this] = comp
            }
            comp.add(barcodeSubscription)
        }
    }

    override fun setupUI() {
        super.setupUI()
        ui = ProductCreateUI().apply {
            setContentView(this@ProductCreateActivity)
        }

        // Both OCR buttons set scanningField before opening the camera, and that non-null value is
        // what later routes the crop result to the OCR branch.
        ui.ocrIngredientButton.onClick {
            scanningField = ui.ingredientsTextArea
            dispatchTakePictureIntent()
        }

        ui.ocrDescriptionButton.onClick {
            scanningField = ui.descriptionTextArea
            dispatchTakePictureIntent()
        }

        ui.barcodeButton.onClick {

            val intent = Intent(this@ProductCreateActivity, ScannerActivity::class.java).apply {
                putExtra("return_barcode_only", true)
            }
            startActivity(intent)
        }

        // Product photo buttons only record the target box; the cropper is fixed to a 1:1 square.
        ui.imageUploadFront.onClick {
            uploadImageView = ui.imageUploadFront
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setFixAspectRatio(true)
                    .setAspectRatio(1, 1)
                    .start(self)
        }

        ui.imageUploadBack.onClick {
            uploadImageView = ui.imageUploadBack
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setFixAspectRatio(true)
                    .setAspectRatio(1, 1)
                    .start(self)
        }

        // The category picker answers through a SelectCategoryEvent on KBus, not through an
        // activity result.
        ui.categoryButton.onClick {
            val intent = Intent(this@ProductCreateActivity, CoverCategoryActivity::class.java)
            startActivity(intent)
        }

        ui.cancelBtn.onClick {
            finish()
        }

        ui.submitBtn.onClick {
            createProduct()
        }

        // LISTENER
        ui.submitBtn.enable = false

        // A rating of 0 disables the review text; any positive rating enables it.
        ui.ratingBar.setOnRatingChangeListener { _, rating ->
            ui.reviewTextArea.isEnabled = rating > 0
        }

        formValid.subscribe {
            ui.submitBtn.enable = it
        }

        // combineLatest emits only after each of the three sources has emitted once. Example:
        // valid name, front set, back empty gives true && true && false = false, so submit stays
        // disabled.
        Observable.combineLatest(ui.nameField.isValid, ui.imageUploadFront.haveContent, ui.imageUploadBack.haveContent, Function3<Boolean, Boolean, Boolean, Boolean> { t1, t2, t3 ->
            t1 && t2 && t3
        }).subscribe {
            formValid.onNext(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Crop results share one request code: a null scanningField means a product photo, a
        // non-null one means an OCR scan.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            // Product photo
            if (scanningField == null) {
                val result = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    val resultUri = result.uri

                    @Suppress("DEPRECATION")
                    val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, resultUri)

                    uploadImageView?.setContent(bitmap)
                }

                // Reset after every product-photo crop, whether it succeeded or not.
                uploadImageView = null
            } else { // GOOGLE CLOUD VISION
                val result = CropImage.getActivityResult(data)
                when {
                    resultCode == Activity.RESULT_OK -> {
                        val resultUri = result.uri

                        // The cropped image is decoded and its base64 form is stored on the view
                        // model before apiOCRWithGoogleVision is called.
                        val bitmap = contentResolver.openInputStream(resultUri).use { BitmapFactory.decodeStream(it) }
                        vm.encodedImageData = bitmap.base64Encode(100)

                        // The loading state stays until the annotationResponse observer hides it.
                        showLoading()
                        vm.apiOCRWithGoogleVision()
                    }
                    else -> { // crop error or cancelled
                        result.error
                        // On a cancelled or failed crop, clearing the field sends the next crop
                        // back to the product-photo path.
                        scanningField = null
                    }
                }
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The captured photo goes to the cropper with no fixed aspect. scanningField is still
            // set, so its result takes the OCR branch above.
            CropImage.activity(ocrPhotoUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this)
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // Camera cancelled: the pending OCR target is dropped.
            scanningField = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disposes every KBus subscription stored under this activity, both the barcode and the
        // category listeners.
        KBus.unsubscribe(this)
    }

    /**
     * The scanner and the category picker post while this screen is stopped under them, so the
     * listeners live until it is destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Category Post-Event
        subscribeCategory()
    }

    // endregion

    // region Bind Data

    private fun subscribeCategory() {

        // Each picked category updates the button label and the categoryId in the pending request.
        val superCategorySubscription = KBus.publishSubject.ofType(SelectCategoryEvent::class.java).subscribe {
            ui.categoryButton.text = it.category.name
            vm.createRequest.categoryId = it.category.id
            selectedCategory.onNext(true)
        }

        KBus.disposables[this].let {
            var comp = it
            if (comp == null) {
                comp = CompositeDisposable()
                KBus.disposables[this] = comp
            }
            comp.add(superCategorySubscription)
        }
    }

    private fun subscribeCreateProduct() {
        // A null response shows a network error whose retry clicks submit again, re-running
        // createProduct with the current field values.
        vm.createProductResponse.observe(this, Observer {

            it?.let {
                uploadPhoto(it)
            } ?: run {
                showNetworkErrorWithRetry {
                    ui.submitBtn.callOnClick()
                }
            }
        })

        vm.createProductErrorResponse.observe(this, Observer {
            it?.let {
                // Only status 409, a duplicate name, is handled here: loading is hidden and a
                // toast is shown.
                if (it.code() == 409) {
                    hideLoading()
                    Toast.makeText(this, getString(R.string.error_create_product_name_dulplicate), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun subscribeWriteReview() {
        vm.writeReview.observe(this, Observer {
            // A true value means the rating request finished; the product comes from the last
            // create response, and it may be null.
            if (it == true) {
                val product = vm.createProductResponse.value?.product
                createSuccess(product)
            }
        })
    }

    private fun subscribeOCRFromVision() {
        vm.annotationResponse.observe(this, Observer {
            hideLoading()
            // SUCCESS
            it?.let {
                // Only the first annotation's description fills the field.
                scanningField?.setText(it[0].description)
            }
            // Clearing scanningField, with or without text, sends the next crop back to the product photo path.
            scanningField = null
        })
    }

    private fun subscribeBarcodeProduct() {
        vm.barcodeProductResponse.observe(this, Observer {

            // A non-null result means the barcode belongs to an existing product. The dialog
            // offers to scan again or to open that product.
            it?.let { osProduct ->
                AlertDialog.Builder(self).apply {
                    setTitle(R.string.description_product_barcode_exists)
                    setNeutralButton(R.string.try_again) { _, _ ->
                        // Do again scan
                        val intent = Intent(self, ScannerActivity::class.java).apply {
                            putExtra("return_barcode_only", true)
                        }
                        startActivity(intent)
                    }
                    setPositiveButton(R.string.go_to_product_details) { _, _ ->
                        val intent = Intent(self, ProductDetailsActivity::class.java).apply {
                            putExtra("product_id", osProduct.product_id)
                        }
                        startActivity(intent)

                        overridePushAnimation()

                        // The barcode field is cleared so the existing product's barcode is not
                        // submitted with the new one.
                        ui.barCodeField.text = ""
                    }

                    show()
                }
            }
        })
    }

    // endregion

    // region Proccess Functions

    internal fun uploadPhoto(createResponse: OSResponse.ProductCreateResponse) {
        // Both upload infos are needed. The uploads are chained, back only after front succeeds,
        // and any failure, including a missing info, ends in showNetworkError.
        if (createResponse.upload_front_photo_info != null && createResponse.upload_back_photo_info != null) {

            vm.apiUploadPhoto(self, createResponse.upload_front_photo_info, ui.imageUploadFront.content) { successUploadFront ->
                if (successUploadFront) {
                    vm.apiUploadPhoto(self, createResponse.upload_back_photo_info, ui.imageUploadBack.content) { successUploadBack ->
                        if (successUploadBack) {
                            log("upload all photo success")

                            // if there is a rating, send it. otherwise, finish like normal
                            if (ui.ratingBar.rating > 0) {
                                val product = createResponse.product
                                vm.apiProductRating(product?.product_id, ui.ratingBar.rating.toInt(), ui.reviewTextArea.text.toString())
                            } else {
                                createSuccess(createResponse.product)
                            }
                        } else showNetworkError()
                    }
                } else showNetworkError()
            }
        } else showNetworkError()
    }

    /**
     * Posts GoToProductDetailEvent when a product exists, then starts MainActivity with CLEAR_TOP
     * and SINGLE_TOP, which removes activities above an existing instance and reuses it.
     */
    internal fun createSuccess(createProduct: OSProduct?) {
        hideLoading()

        finish()

        createProduct?.let {
            KBus.post(GoToProductDetailEvent(it))
        }

        val intent = Intent(self, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
    }


    /**
     * Copies the current field values into vm.createRequest; categoryId was already set by
     * subscribeCategory.
     */
    private fun createProduct() {
        dismissKeyboard()
        showLoading()

        vm.createRequest.barcode = ui.barCodeField.text
        vm.createRequest.name = ui.nameField.text
        vm.createRequest.ingredients = ui.ingredientsTextArea.text.toString()
        vm.createRequest.description = ui.descriptionTextArea.text.toString()

        vm.apiCreateProduct()
    }

    // endregion

    // region Camare Funciton
    private fun dispatchTakePictureIntent() {

        // check camera permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which calls this method again once
            // access is granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        } else {
            // camera permission granted
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
                takePictureIntent.resolveActivity(packageManager)?.also {
                    // Create the File where the photo should go
                    try {
                        // The yyyyMMdd_HHmmss stamp plus the random part that createTempFile adds
                        // gives each capture its own file in the app's external pictures
                        // directory.
                        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                        val photoFile: File = File.createTempFile(
                                "JPEG_${timestamp}_",
                                ".jpg",
                                getExternalFilesDir(Environment.DIRECTORY_PICTURES))
                        photoFile.absolutePath

                        // Continue only if the File was successfully created
                        ocrPhotoUri = FileProvider.getUriForFile(self, "com.landeria.app.fileprovider", photoFile)
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, ocrPhotoUri)
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                    } catch (ex: IOException) {
                        // On IOException only the stack trace is printed and no capture starts.
                        ex.printStackTrace()
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_CAMERA_PERMISSION -> {
                // An empty grantResults, as when the request is interrupted, counts as a denial
                // and clears the pending OCR target.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent()
                } else scanningField = null
            }
        }
    }

    // endregion

}
