package com.landeria.app.scan

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.util.SparseArray
import android.view.View
import android.widget.ListView
import android.support.v7.widget.RecyclerView
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.landeria.app.AppRun
import com.landeria.app.base.MainActivity
import com.landeria.app.textView
import com.landeria.app.utils.CameraSource
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** A phone with a back camera that has a torch; [granted]: the camera and storage permissions are given. */
internal fun backCamera(granted: Boolean = true) {
    if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    Camera.open(0).run { parameters = parameters.also { shadowOf(it).setSupportedFlashModes("off", "torch") }; release() }
}

/** A signed-in user's phone (see [backCamera]) with the app started and its Scan tab open. */
internal fun scanner(granted: Boolean = true): Pair<AppRun, ScannerActivity> {
    backCamera(granted)
    val run = AppRun().signedIn()
    run.launch()
    return run to run.openScanner()
}

/** Main's Scan tab; the preview surface comes up as the system makes it. */
internal fun AppRun.openScanner(): ScannerActivity {
    (top as MainActivity).bottomNav.currentItem = 2
    val scanner = settle() as ScannerActivity
    shadowOf(scanner.ui.cameraView).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(scanner.ui.cameraView.holder) }
    return scanner
}

/** The barcodes found in a frame, handed to the processor the scanner set on its detector (detecting needs Play services). */
@Suppress("UNCHECKED_CAST")
internal fun ScannerActivity.detect(vararg codes: String) {
    val detector = CameraSource::class.java.getDeclaredField("detector").apply { isAccessible = true }.get(cameraSource) as Detector<Barcode>
    val processor = Detector::class.java.declaredFields.first { it.type == Detector.Processor::class.java }.apply { isAccessible = true }.get(detector) as Detector.Processor<Barcode>
    val items = SparseArray<Barcode>().apply { codes.forEachIndexed { i, c -> put(i, Barcode().apply { rawValue = c; displayValue = c }) } }
    processor.receiveDetections(Detector.Detections(items, Frame.Metadata(), true))
}

/** A photo of black text on white, as [format] ("png" or "jpg") bytes. */
internal fun textPicture(vararg lines: String, format: String = "png"): ByteArray {
    val image = BufferedImage(1000, 100 + 70 * lines.size, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().run {
        color = Color.WHITE
        fillRect(0, 0, image.width, image.height)
        color = Color.BLACK
        font = Font(Font.SANS_SERIF, Font.PLAIN, 44)
        setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        lines.forEachIndexed { i, line -> drawString(line, 40, 110 + 70 * i) }
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
}

/** Taps the list row that shows [text]. */
internal fun AppRun.tapRow(text: String): Activity {
    var row: View = top.window.decorView.textView(text)
    while (row.parent !is RecyclerView && row.parent !is ListView) row = row.parent as View
    (row.parent as? ListView)?.let { it.performItemClick(row, it.getPositionForView(row), 0) } ?: row.performClick()
    return settle()
}

/** OK on the crop screen once it shows its picture. */
internal fun AppRun.cropOk(): Activity {
    val crop = settleUntil { top is CropImageActivity }
    crop.window.decorView.textView(crop.getString(android.R.string.ok)).performClick()
    return settle()
}
