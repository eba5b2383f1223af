/*
 * Runs a camera screen that reads barcodes live and, in OCR mode, captures or picks a photo, crops
 * it and hands it on for text reading. A barcode detector attached to each freshly built
 * CameraSource feeds receiveDetections, which either posts the code over KBus and closes, or asks
 * the view model to look it up; the view model's barcodeResponse then opens the product details or
 * the product create screen. The camera source is rebuilt rather than reconfigured whenever the
 * flash changes, and startedCamera plus the SurfaceHolder callback keep start to one run per
 * source. Cropped photos reach the OCR result screen through OSGlobal.encodedImageData.
 */
package com.landeria.app.scan

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.arch.lifecycle.Observer
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import cafe.adriel.kbus.KBus

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.landeria.app.R
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.model.ActivityStopped
import com.landeria.app.model.BarcodeEvent
import com.landeria.app.product.create.ProductCreateActivity
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.utils.CameraSource
import com.landeria.app.utils.MZImageUtils
import com.landeria.app.utils.base64Encode
import com.landeria.app.utils.c
import com.landeria.app.utils.click
import com.landeria.app.utils.d
import com.landeria.app.utils.degreesToFixOrientation
import com.landeria.app.utils.gone
import com.landeria.app.utils.isValidBarcode
import com.landeria.app.utils.regular
import com.landeria.app.utils.rotate
import com.landeria.app.utils.s
import com.landeria.app.utils.getScreenHeightInPx
import com.landeria.app.utils.getScreenWidthInPx
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.visible
import com.landeria.app.views.OSButton
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.jetbrains.anko.alignBottom
import org.jetbrains.anko.alignLeft
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.alignRight
import org.jetbrains.anko.alignTop
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomOf
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageBitmap
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.sdk25.coroutines.onClick

import timber.log.Timber

/**
 * Implements SurfaceHolder.Callback so that surfaceCreated can start the camera once the preview
 * surface exists; createCameraSource registers this callback and releaseCameraSource removes it.
 */
class ScannerActivity : BaseVmActivity<ScannerViewModel>(), SurfaceHolder.Callback {
    lateinit var ui: ScannerUI
    /**
     * Request code matched in onRequestPermissionsResult; INTENT_CHOOSE_PHOTO is matched in
     * onActivityResult next to the crop library's own request code, so the two values must not
     * collide with it.
     */
    private val REQUEST_PERMISSIONS = 1000
    private val INTENT_CHOOSE_PHOTO = 2000

    var cameraSource: CameraSource? = null
    /**
     * Last code acted on; receiveDetections ignores a repeat of it, and it is cleared on resume in
     * barcode mode and on each switch to barcode mode so the same code can trigger again.
     */
    var lastScannedCode: String? = null
    private var scanMode = ScanMode.BARCODE
    /**
     * Setting true enters OCR mode; setting false forces barcode mode and then hides both switch
     * buttons, so the user cannot leave barcode mode. The setter touches ui, so it needs the views
     * built first.
     */
    private var enableOCR = false
        set(value) {
            field = value
            if (value) {
                switchMode(ScanMode.OCR)
            } else {
                switchMode(ScanMode.BARCODE)
                ui.switchToBarcodeButton.gone()
                ui.switchToOCRButton.gone()
            }
        }
    /**
     * Keeps startCamera from starting one source twice, for example from both onResume and
     * surfaceCreated; releaseCameraSource resets it for the next source.
     */
    private var startedCamera = false
    /**
     * Flash value handed to each new CameraSource; toggleFlash moves it between "off" and torch.
     */
    private var flashMode = "off"
    private var barcodeMode = true
    /**
     * Set when a gallery photo is picked so the following onResume, which finds no camera source,
     * leaves the camera down while the crop screen opens.
     */
    private var justSelectedPhoto = false
    /**
     * Gate read by the detector processor; cleared as soon as a code is accepted so later frames
     * are dropped until a resume or a switch to barcode mode sets it again.
     */
    var shouldResponseToBarcode = true
    /**
     * When true, an accepted code is posted as BarcodeEvent and the screen finishes instead of
     * looking the product up.
     */
    var returnBarcodeOnly = false

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)
        setupViewModel(ScannerViewModel::class.java)
        // Registers the observer that turns lookup results into the next screen.
        subscribeBarcodeResult()

        // The camera source is only built here when both camera and storage permission are already
        // held; otherwise onRequestPermissionsResult builds it. Nothing is started here:
        // startCamera runs from surfaceCreated or onResume.
        try {
            if (ContextCompat.checkSelfPermission(this@ScannerActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this@ScannerActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                createCameraSource()
                loadLastPhotoThumbnail(contentResolver)
            } else {
                ActivityCompat.requestPermissions(this@ScannerActivity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSIONS)
            }
        } catch (e: IOException) {
            Log.e("ScannerActivity", e.localizedMessage)
        }
        // Read from the launching intent; the enableOCR setter switches the visible controls, and
        // returnBarcodeOnly changes what receiveDetections does with a code.
        enableOCR = intent.getBooleanExtra("enable_ocr", false)
        returnBarcodeOnly = intent.getBooleanExtra("return_barcode_only", false)

        // An ActivityStopped event whose activity is any ScannerActivity releases this screen's
        // camera.
        KBus.subscribe<ActivityStopped>(this) {
            if (it.activity is ScannerActivity) releaseCameraSource()
        }

        // Shows the tutorial after 500 ms; the overlay reads the on-screen rect of the switch
        // button, which needs the layout to have been placed.
        Handler().postDelayed({
            this.showTutorial()
        }, 500)
    }

    /**
     * Shows the newest gallery image as the choose-photo thumbnail. The query sorts ascending by
     * DATE_TAKEN, so moveToLast lands on the most recent row, and index 1 is DATA, the file path,
     * by the projection order.
     */
    private fun loadLastPhotoThumbnail(contentResolver: ContentResolver) {
        if (ContextCompat.checkSelfPermission(this@ScannerActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val col = arrayOf(MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.MIME_TYPE)
        val orderBy = MediaStore.Images.ImageColumns.DATE_TAKEN
        val imageCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, col, null, null, orderBy)
        if (imageCursor.moveToLast()) {
            val filePath = imageCursor.getString(1)
            val file = File(filePath)
            // Decodes the full file and rotates it by the angle degreesToFixOrientation reads from
            // that file, so the thumbnail shows upright.
            if (file.exists()) {
                val orientation = degreesToFixOrientation(file)
                val bitmap = BitmapFactory.decodeFile(filePath)
                val rotated = bitmap.rotate(orientation)
                ui.lastPhotoView.imageBitmap = rotated
            }
        }
        imageCursor.close()
    }

    override fun onResume() {
        super.onResume()
        // Coming back in barcode mode re-arms the detector and forgets the last code, so scanning
        // the same product again starts a new lookup.
        if (barcodeMode) {
            shouldResponseToBarcode = true
            lastScannedCode = null
            hideLoading()
        }
        // The source is released whenever this screen leaves for another, so it is rebuilt here
        // with the current flashMode; the zero-delay post runs the rebuild after onResume has
        // returned.
        if (cameraSource == null) {
            if (!justSelectedPhoto) {
                Handler().postDelayed({
                    releaseCameraSource()
                    createCameraSource(flashMode)
                    startCamera()
                }, 0)
            } else {
                // Back from the gallery picker: the crop screen is about to open, so the camera
                // stays released and the flag is used up.
                justSelectedPhoto = false
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the KBus subscriptions owned by this activity, then frees the camera.
        KBus.unsubscribe(this)
        releaseCameraSource()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        releaseCameraSource()
    }

    /**
     * Handles two steps of the photo flow: a picked gallery image goes to the crop screen, and the
     * cropped result is decoded, base64-encoded at quality 100 into OSGlobal.encodedImageData and
     * ScanOCRResultActivity is opened; that intent carries no extras, so the image travels only
     * through OSGlobal.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == INTENT_CHOOSE_PHOTO && resultCode == Activity.RESULT_OK) {
            val chosenImageUri = data?.data
            // onActivityResult runs before the onResume that follows it, so this flag reaches that
            // onResume and keeps the camera down.
            justSelectedPhoto = true
            CropImage.activity(chosenImageUri).setGuidelines(CropImageView.Guidelines.ON).start(this)
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri: Uri = result.uri
                val bitmap: Bitmap = contentResolver.openInputStream(resultUri).use { BitmapFactory.decodeStream(it) }
                Bitmap.createScaledBitmap(bitmap, 1600, 1600, true)

                OSGlobal.encodedImageData = bitmap.base64Encode(100)

                val intent = Intent(this@ScannerActivity, ScanOCRResultActivity::class.java)
                // A negative request code makes this behave like a plain startActivity, so no
                // result comes back for it.
                startActivityForResult(intent, -1, null)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.error
            }
        }
    }

    /**
     * Builds the Anko layout and wires its buttons; every other method reaches the views through
     * ui, so this must run before them.
     */
    override fun setupUI() {
        super.setupUI()
        ui = ScannerUI()
        ui.setContentView(this)
        ui.closeButton.onClick {
            finish()
        }
        ui.switchToBarcodeButton.onClick {
            switchMode(ScanMode.BARCODE)
        }
        ui.switchToOCRButton.onClick {
            switchMode(ScanMode.OCR)
        }
        ui.choosePhotoView.onClick {
            choosePhoto()
        }
        ui.shutterButton.onClick {
            // Only usable in OCR mode, since barcode mode disables the shutter. The camera is
            // stopped at once; the JPEG bytes are written to a media file so their orientation can
            // be read from it, then decoded, rotated, stored through MediaStore and the resulting
            // uri opened in the crop screen after the source is released.
            cameraSource?.takePicture(null, CameraSource.PictureCallback { bytes ->
                showLoading()
                cameraSource?.stop()
                doAsync {
                    // When no output file can be made the rest of the capture is skipped.
                    val photoFile = (MZImageUtils.getOutputMediaFile("1Source") ?: return@doAsync)
                    val fos = FileOutputStream(photoFile)
                    fos.write(bytes)
                    fos.close()
                    val orientation = degreesToFixOrientation(photoFile)
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    val rotated = bitmap.rotate(orientation)
                    val tempUri = resolveImageUri(this@ScannerActivity, rotated)

                    this@ScannerActivity.releaseCameraSource()
                    CropImage.activity(tempUri).setGuidelines(CropImageView.Guidelines.ON).start(this@ScannerActivity)
                    // This block runs on a background thread, so loading is hidden on the UI
                    // thread.
                    this@ScannerActivity.runOnUiThread {
                        this@ScannerActivity.hideLoading()
                    }
                }
            })
        }

        ui.flashButton.onClick {
            toggleFlash()
        }
    }

    /**
     * Swaps controls and detector gating for the mode: OCR shows shutter and gallery and stops
     * barcode handling; BARCODE hides the shutter with alpha 0 and disables it, re-arms the
     * detector and forgets the last code.
     */
    private fun switchMode(newMode: ScanMode) {
        when (newMode) {
            ScanMode.OCR -> {
                ui.shutterButton.alpha = 1f
                ui.shutterButton.isEnabled = true
                ui.barcodeGuideTextView.gone()
                ui.scanGuideTextView.visible()
                ui.barcodeScanView.gone()
                ui.switchToBarcodeButton.visible()
                ui.switchToOCRButton.gone()
                ui.choosePhotoView.visible()

                barcodeMode = false
                shouldResponseToBarcode = false
            }
            ScanMode.BARCODE -> {
                ui.shutterButton.alpha = 0f
                ui.shutterButton.isEnabled = false
                ui.barcodeGuideTextView.visible()
                ui.scanGuideTextView.gone()
                ui.barcodeScanView.visible()
                ui.switchToBarcodeButton.gone()
                ui.switchToOCRButton.visible()
                ui.flashButton.visible()
                ui.choosePhotoView.gone()

                barcodeMode = true
                shouldResponseToBarcode = true
                lastScannedCode = null
            }
        }
        scanMode = newMode
        // Example: torch on in OCR, then switching to barcode finds flashMode "torch", so
        // toggleFlash turns it "off" and rebuilds and restarts the camera.
        if (flashMode != "off") {
            toggleFlash()
        }
    }

    /**
     * Each call releases the camera and builds a new source carrying the new flash mode, then
     * starts it. From "off" both modes choose torch; "on" or "torch" go back to "off"; any other
     * value keeps its mode and only rebuilds.
     */
    private fun toggleFlash() {
        this.releaseCameraSource()
        when (flashMode) {
            "off" -> {
                when (scanMode) {
                    ScanMode.OCR -> {
                        flashMode = Camera.Parameters.FLASH_MODE_TORCH
                        ui.flashButton.setImageDrawable(d(R.drawable.icon_yellow_flash))
                    }
                    ScanMode.BARCODE -> {
                        flashMode = Camera.Parameters.FLASH_MODE_TORCH
                        ui.flashButton.setImageDrawable(d(R.drawable.icon_yellow_flash))
                    }
                }
                createCameraSource(flashMode)
                startCamera()
            }
            "on", "torch" -> {
                flashMode = "off"
                ui.flashButton.setImageDrawable(d(R.drawable.icon_white_flash))
                createCameraSource(flashMode)
                startCamera()
            }
            else -> {
                createCameraSource(flashMode)
                startCamera()
            }
        }
    }

    private fun flashLightOn() {}

    /**
     * On API 23 and up turns off the torch of the first camera id through CameraManager; on older
     * versions nothing happens.
     */
    private fun flashLightOff() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            try {
                val cameraId = cameraManager.cameraIdList[0]
                cameraManager.setTorchMode(cameraId, false)
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Opens a system chooser for any image and frees the camera while the picker is shown; the
     * choice comes back in onActivityResult under INTENT_CHOOSE_PHOTO.
     */
    private fun choosePhoto() {
        var intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), INTENT_CHOOSE_PHOTO)
        if (cameraSource != null) {
            cameraSource?.stop()
        }
        this@ScannerActivity.releaseCameraSource()
    }

    /**
     * Builds a new barcode detector and CameraSource without starting them, replacing the
     * cameraSource reference. Adding this as holder callback lets surfaceCreated start the source
     * when the surface appears.
     */
    @SuppressLint("MissingPermission")
    private fun createCameraSource(flashMode: String = "off") {
        val barcodeDetector = BarcodeDetector.Builder(applicationContext).build()
        barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {}

            override fun receiveDetections(detections: Detector.Detections<Barcode>?) {
                if (!shouldResponseToBarcode) return

                val barcodes = detections?.detectedItems
                if (barcodes != null) {
                    // Frames holding zero or several barcodes are ignored, so a code is accepted
                    // only when it is alone in view.
                    if (barcodes.size() == 1) {
                        val code = barcodes.valueAt(0)
                        code?.let {
                            val scannedCode = it.displayValue
                            if (scannedCode.isValidBarcode()) {
                                // Example: one code seen in ten frames runs a single lookup,
                                // because the first frame clears shouldResponseToBarcode and
                                // stores lastScannedCode before anything else.
                                if (scannedCode.isNotEmpty() && scannedCode != lastScannedCode) {
                                    shouldResponseToBarcode = false
                                    lastScannedCode = scannedCode
                                    if (returnBarcodeOnly) {
                                        KBus.post(BarcodeEvent(scannedCode))
                                        finish()
                                    } else {
                                        // Posted to the preview view so loading and the view model
                                        // call run on the UI thread; lastScannedCode is read when
                                        // the post runs.
                                        ui.cameraView.post {
                                            showLoading()
                                            vm.apiSearchWithBarcode(lastScannedCode!!)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        // The requested 3800x1024 preview, 30 fps and continuous-picture focus are passed to the
        // builder as given.
        cameraSource = CameraSource.Builder(applicationContext, barcodeDetector)
                .setRequestedPreviewSize(3800, 1024)
                .setRequestedFps(30.0f)
                .setFocusMode("continuous-picture")
                .setFlashMode(flashMode)
                .build()
        ui.cameraView.holder.addCallback(this)
    }

    /**
     * Starts the current source on the preview surface at most once per source and only with
     * camera permission; missing Play services only shows a toast and the start still goes ahead.
     */
    @SuppressLint("MissingPermission")
    private fun startCamera() {
        if (startedCamera || ContextCompat.checkSelfPermission(this@ScannerActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        startedCamera = true
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext)
        if (code != ConnectionResult.SUCCESS) {
            Toast.makeText(this@ScannerActivity, "Google service is not supported", Toast.LENGTH_SHORT).show()
        }
        cameraSource?.let {
            try {
                it.start(ui.cameraView.holder)
            } catch (se: SecurityException) {
                Timber.e(se.localizedMessage)
            }
        }
    }

    /**
     * Stops and releases the source, clears it so onResume rebuilds, resets startedCamera and
     * detaches the surface callback. With no source it does nothing, so the several callers may
     * overlap; any exception still leaves cameraSource null.
     */
    fun releaseCameraSource() {
        try {
            cameraSource?.let {
                it.stop()
                it.release()
                cameraSource = null

                startedCamera = false
                ui.cameraView.holder.removeCallback(this)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            Log.e("error", exception.toString())
            cameraSource = null
        }
    }

    /* Resolve image uri from bitmap */
    fun resolveImageUri(inContext: Context, inImage: Bitmap): Uri {
        // Saves the bitmap to the shared image store with MediaStore.insertImage and parses the
        // returned string into a Uri for the crop screen.
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "Title", null)
        return Uri.parse(path)
    }

    /**
     * Uses reflection to find each declared field of type Camera in CameraSource and returns the
     * first non-null value held by this instance, or null when none holds one.
     */
    fun getCamera(cameraSource: CameraSource): Camera? {
        //Look for camera field in camerasource
        val fields = CameraSource::class.java.declaredFields
        for (field in fields) {
            if (field.type == Camera::class.java) {
                field.isAccessible = true
                try {
                    (field.get(cameraSource) as Camera?)?.let {
                        return it
                    }
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
            }
        }
        return null
    }

    /**
     * Results follow the order asked in viewDidLoad: index 0 camera, index 1 storage. A denied
     * camera shows a dialog whose two buttons both finish this screen, one after opening the app's
     * system settings page.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result means the request was interrupted, so nothing is done.
        if (grantResults.isEmpty()) {
            return
        }
        if (requestCode == REQUEST_PERMISSIONS) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                val builder = AlertDialog.Builder(this).setTitle(s(R.string.error)).setMessage(s(R.string.error_no_permissions_granted))
                builder.setNegativeButton(s(R.string.cancel), { dialog, which ->
                    dialog.dismiss()
                    finish()
                })
                builder.setPositiveButton(s(R.string.setting), { dialog, which ->
                    val i = Intent()
                    i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    i.data = Uri.fromParts("package", packageName, null)
                    startActivity(i)
                    finish()
                })
                builder.show()
            } else {
                // Camera granted: build and start now, since viewDidLoad skipped the build.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createCameraSource()
                    startCamera()
                }
                if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    loadLastPhotoThumbnail(contentResolver)
                }
            }
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder?) {}

    /**
     * Fires once the preview surface exists after createCameraSource added this callback;
     * startCamera's guard stops a second start if onResume got there first.
     */
    override fun surfaceCreated(holder: SurfaceHolder?) {
        startCamera()
    }

    // ---------- MARK: - Network Response ------------ //

    private fun subscribeBarcodeResult() {
        // Any response, found or not, hides loading and frees the camera; a non-null product opens
        // its details, null opens the create screen with lastScannedCode. Coming back lands in
        // onResume, which rebuilds the camera and re-arms scanning.
        vm.barcodeResponse.observe(this, Observer {
            this@ScannerActivity.hideLoading()
            cameraSource?.stop()
            releaseCameraSource()
            if (it != null) {
                val intent = Intent(this, ProductDetailsActivity::class.java)
                intent.putExtra("product", it)
                startActivityForResult(intent, -1, null)
                overridePushAnimation()
            } else {
                val intent = Intent(this, ProductCreateActivity::class.java)
                intent.putExtra("barcode", lastScannedCode)
                startActivityForResult(intent, -1, null)
                overridePushAnimation()
            }
        })
    }

    enum class ScanMode { OCR, BARCODE }

    /**
     * Shows a one-time dark overlay explaining OCR and barcode scanning; the view model checks and
     * records "tutorial_scanner" in default shared preferences, and the record is written as soon
     * as the overlay is built, not when it is dismissed.
     */
    private fun showTutorial() {
        val shownKey = "tutorial_scanner"
        if (vm.haveShownTutorial(PreferenceManager.getDefaultSharedPreferences(this), shownKey)) return

        val rootView = getRootView()
        // wrapper
        rootView.relativeLayout {
            layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
            backgroundColor = c(R.color.black_80)
            elevation = 90f

            this.click {}
            // ok, got it
            val closeButton = ankoView({ OSButton(it, OSButton.ButtonType.normal) }, theme = 0) {
                id = View.generateViewId()
                background = d(R.drawable._shape_filled_gradient_button)
                text = s(R.string.ok_got_it)
                titleView.typeface = semiBold
                titleView.textSize = 16f
                titleView.textColor = c(R.color.white)
                titleView.isAllCaps = true
                click {
                    // Removing the wrapper from the root view is how the overlay closes.
                    rootView.removeView(this@relativeLayout)
                }
            }.lparams(dip(163), dip(42)) {
                centerHorizontally()
                topMargin = dip(70)
            }

            // ocr scan guider
            val ocr_icon = imageView(R.drawable.icon_tutorial_scanner_ocr) {
                id = View.generateViewId()
            }.lparams {
                centerHorizontally()
                bottomOf(closeButton)
                topMargin = dip(48)
            }

            // ocr
            textView {
                typeface = semiBold
                textSize = 14f
                textColorResource = R.color.white
                gravity = Gravity.CENTER
                setText(R.string.tutorial_ocr)
            }.lparams {
                // The label sits over the icon by aligning all four edges with it.
                alignTop(ocr_icon)
                alignBottom(ocr_icon)
                alignLeft(ocr_icon)
                alignRight(ocr_icon)
            }

            // ocr scan description
            textView {
                typeface = regular
                textSize = 13f
                textColor = c(R.color.white)
                gravity = Gravity.CENTER_HORIZONTAL
                setText(R.string.tutorial_scanner_ocr)
            }.lparams {
                centerHorizontally()
                bottomOf(ocr_icon)
                topMargin = dip(10)
            }

            // or separator
            val or_label = textView {
                id = View.generateViewId()
                typeface = regular
                textSize = 13f
                textColor = c(R.color.white)
                gravity = Gravity.CENTER_HORIZONTAL
                isAllCaps = true
                setText(R.string.or)
            }.lparams {
                // OR sits at the centre; the barcode section hangs below it, while the OCR section
                // hangs below the close button.
                centerInParent()
            }

            // barcode scan guider
            val barcode_icon = imageView(R.drawable.icon_tutorial_scanner_barcode) {
                id = View.generateViewId()
            }.lparams {
                centerHorizontally()
                bottomOf(or_label)
                topMargin = dip(48)
            }
            // barcode scan description
            textView {
                typeface = regular
                textSize = 13f
                textColor = c(R.color.white)
                gravity = Gravity.CENTER_HORIZONTAL
                setText(R.string.tutorial_scanner_barcode)
            }.lparams {
                centerHorizontally()
                bottomOf(barcode_icon)
                topMargin = dip(19)
            }

            // pointer at the switch-to-barcode button
            imageView(R.drawable.icon_tutorial_scanner_switch_to_barcode) {
                id = View.generateViewId()
            }.lparams {
                // Places the pointer so its bottom-right corner meets the switch button's first
                // child on screen. Example: screen 1080 by 1920, child right 1000, top 1700,
                // height 100 gives rightMargin 80 and bottomMargin 120, so the pointer ends at y
                // 1800, the child's bottom edge.
                var rect = Rect()
                ui.switchToBarcodeButton.getChildAt(0).getGlobalVisibleRect(rect)
                alignParentBottom()
                alignParentRight()
                rightMargin = getScreenWidthInPx() - rect.right
                bottomMargin = getScreenHeightInPx() - rect.top - rect.height()
            }
        }

        vm.setHaveShownTutorial(PreferenceManager.getDefaultSharedPreferences(this@ScannerActivity).edit(), shownKey)
    }
}
