/*
 * Tests product creation end to end with real bitmaps: a scanned unknown barcode opens the create
 * screen, the photo boxes and the ingredients' OCR button are fed from a fake gallery and camera,
 * a category is chosen through the picker, and a review is added. The result is then checked on
 * the server through the API and through the stored photo files. Two shorter tests check when
 * submit is allowed, the duplicate-name toast, and the dialog a known barcode raises. The
 * DecodingMedia shadow, together with native graphics mode, gives the crop and OCR steps a decoded
 * picture instead of Robolectric's blank one. The helpers create, photo and ocrPhoto each click,
 * settle, answer the last outside intent with receiveResult, and confirm the crop with cropOk.
 */
package com.landeria.app.product.create

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import com.landeria.app.AppRun
import com.landeria.app.R
import com.landeria.app.api.API
import com.landeria.app.base.MainActivity
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.scan.ScannerActivity
import com.landeria.app.scan.backCamera
import com.landeria.app.scan.cropOk
import com.landeria.app.scan.detect
import com.landeria.app.scan.openScanner
import com.landeria.app.scan.tapRow
import com.landeria.app.scan.textPicture
import com.landeria.app.views.ImageUploadPreviewBox
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration
import javax.imageio.ImageIO

/** J30 (create a product) with J31 (category picker). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ProductCreateTest.DecodingMedia::class])
class ProductCreateTest {
    /** MediaStore.Images.Media.getBitmap decodes the picture, as the platform does (Robolectric's hands a blank one). */
    @Implements(MediaStore.Images.Media::class)
    class DecodingMedia {
        /**
         * The shadow method sits in a companion and is marked JvmStatic, so it compiles to a
         * static method matching the platform's static getBitmap, as Robolectric needs to replace
         * it.
         */
        companion object {
            @JvmStatic @Implementation
            fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap = resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        }
    }

    /**
     * The run is already signed in, so the launched screen is the main one; the create screen is
     * started from it, and settle returns that new top activity.
     */
    private fun AppRun.create(): ProductCreateActivity {
        val main = launch()
        main.startActivity(Intent(main, ProductCreateActivity::class.java))
        return settle() as ProductCreateActivity
    }

    /** The gallery hands the crop screen a picture. */
    private fun AppRun.photo(box: ImageUploadPreviewBox) {
        box.performClick()
        // Tapping a photo box opens the crop screen, which in turn asks an outside app for the
        // picture.
        val crop = settle() as CropImageActivity
        // The nanoTime suffix gives each pick its own file in the crop screen's cache, so a second
        // photo cannot reuse the first one's file.
        val picture = File(crop.cacheDir, "pick${System.nanoTime()}.png").apply { writeBytes(textPicture("photo")) }
        // The test answers the crop screen's last outside request as the gallery would, with a
        // file URI pointing to the written picture.
        shadowOf(crop).receiveResult(external.last(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        cropOk()
    }

    /** The camera app's photo for the ingredients' OCR button: [text] on white, or cancelled when null. */
    private fun AppRun.ocrPhoto(create: ProductCreateActivity, text: String?) {
        create.ui.ocrIngredientButton.performClick()
        settle()
        val shot = external.last()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        // A cancelled shot returns before any crop, so no crop screen is left waiting for cropOk.
        if (text == null) return shadowOf(create).receiveResult(shot, Activity.RESULT_CANCELED, null)
        // the camera app writes its photo where it was asked to
        RuntimeEnvironment.getApplication().contentResolver.openOutputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(textPicture(text)) }
        // The result carries no data because the photo is already at the output URI the app asked
        // for.
        shadowOf(create).receiveResult(shot, Activity.RESULT_OK, null)
        cropOk()
        // The HUD shows while OCR runs, so waiting for it to close means the recognised text, if
        // any, has been applied.
        settleUntil { create.hud?.isShowing != true }
    }

    @Test fun contributeAnUnknownBarcodeWithPhotosCategoryOcrAndReview() {
        backCamera()
        val app = RuntimeEnvironment.getApplication()
        // The capture's output URI comes from a FileProvider under the app's authority.
        // Registering it lets the fake camera open that URI for writing, and grantUriPermissions
        // lets the URI be handed to the camera.
        Robolectric.buildContentProvider(FileProvider::class.java).create(ProviderInfo().apply {
            authority = "com.landeria.app.fileprovider"
            grantUriPermissions = true
        })
        // Adding an activity with an image-capture filter gives ACTION_IMAGE_CAPTURE something to
        // resolve to, so the app can start the camera.
        val camera = ComponentName("com.android.camera", "com.android.camera.Camera")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val run = AppRun().signedIn()
        run.launch()
        val scanner = run.openScanner()
        scanner.ui.switchToBarcodeButton.performClick()
        // The scanner is switched to barcode mode before detection; this barcode is unknown to the
        // seed, so the scan must lead to the create screen.
        scanner.detect("4890000000998")
        val create = run.settleUntil { run.top is ProductCreateActivity } as ProductCreateActivity
        val ui = create.ui
        assertEquals("4890000000998", ui.barCodeField.text)
        ui.nameField.textfield.setText("Morning Foam Cleanser")
        // an OCR photo with no text, or a cancelled one, leaves the next crop to the photo boxes
        run.ocrPhoto(create, "")
        run.photo(ui.imageUploadFront)
        run.ocrPhoto(create, null)
        run.photo(ui.imageUploadBack)
        // The back photo was set, and neither the empty shot nor the cancelled one added
        // ingredient text.
        assertTrue(ui.imageUploadBack.content != null && ui.ingredientsTextArea.text.isEmpty())
        assertEquals(170, ui.imageUploadFront.content!!.width) // 1000x170 cropped 1:1
        assertEquals(170, ui.imageUploadFront.content!!.height)

        // J31: cover categories, then sub-levels; the leaf hands the choice back
        ui.categoryButton.performClick()
        run.settleUntil { run.texts().contains("Personal care") }
        run.tapRow("Personal care")
        run.settleUntil { run.texts().contains("Hair care") }
        run.tapRow("Hair care")
        run.settleUntil { run.texts().contains("Shampoo") }
        // tapRow returns the top screen after the tap, so choosing the leaf category must bring
        // the same create screen back.
        assertSame(create, run.tapRow("Shampoo"))
        assertEquals("Shampoo", ui.categoryButton.text)

        run.ocrPhoto(create, "Aqua, Glycerin, Triclosan")
        // The field's own text is the assertion message, so a failure shows what OCR actually
        // read.
        assertTrue(ui.ingredientsTextArea.text.toString(), ui.ingredientsTextArea.text.contains("Triclosan"))

        ui.ratingBar.rating = 4f
        // Rating the product is what enables the review field.
        assertTrue(ui.reviewTextArea.isEnabled)
        ui.reviewTextArea.setText("Gentle enough")
        // Submit is enabled here, with a name, both photos and a review all set.
        assertTrue(ui.submitBtn.enable)
        ui.submitBtn.performClick()
        run.settleUntil { run.top is MainActivity }
        // Moving the main looper's clock forward 500 ms runs work the app posted with a delay
        // after returning to the main screen, which is what then shows the new product.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val details = run.settleUntil { run.texts().contains("Morning Foam Cleanser") }
        assertTrue(details is ProductDetailsActivity)

        val id = details.intent.getIntExtra("product_id", 0)
        val product = API.getProduct(id).blockingFirst().body()!!
        assertEquals("4890000000998", product.barcode)
        assertEquals("Shampoo", product.category)
        assertTrue(product.ingredients!!.any { it.ingredient_name == "Triclosan" })
        for (side in listOf("f", "b")) {
            // The system property gives the replacement server's base URL, and each photo is
            // stored under the product id with f for the front and b for the back.
            val url = URL("${System.getProperty("app.replacement")}/files/p$id-$side.jpg")
            val photo = ImageIO.read(url)
            // Both uploads are square, because each crop was 1:1.
            assertEquals(photo.width, photo.height)
            assertEquals(listOf(0xFF, 0xD8), url.readBytes().take(2).map { it.toInt() and 0xFF }) // JPEG, as its upload type says
        }
        // This is the first page of the product's reviews, and it must hold exactly the one review
        // from the form.
        val review = API.getReviews(id, 1).blockingFirst().body()!!.ratings.single()
        assertEquals(4, review.rating)
        assertEquals("Gentle enough", review.comment)
    }

    /**
     * Submit stays disabled until there is a non-empty name and both photos. Each setText or
     * setContent re-evaluates it, so clearing the name disables it again. The seed already has a
     * product called salted peanuts, so the server refuses it and the create screen stays on top
     * with the duplicate-name toast.
     */
    @Test fun submitNeedsNameAndBothPhotosAndRefusesATakenName() {
        val run = AppRun().signedIn()
        val create = run.create()
        val ui = create.ui
        // Setting the bitmaps directly skips the gallery and crop steps, which this test does not
        // check.
        val bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)
        assertFalse(ui.submitBtn.enable)
        ui.nameField.textfield.setText("salted peanuts")
        ui.imageUploadFront.setContent(bitmap)
        assertFalse(ui.submitBtn.enable)
        ui.imageUploadBack.setContent(bitmap)
        assertTrue(ui.submitBtn.enable)
        ui.nameField.textfield.setText("")
        assertFalse(ui.submitBtn.enable)
        ui.nameField.textfield.setText("salted peanuts")
        ui.submitBtn.performClick()
        run.settleUntil { ShadowToast.getLatestToast() != null }
        assertEquals(create.getString(R.string.error_create_product_name_dulplicate), ShadowToast.getTextOfLatestToast())
        assertSame(create, run.top)
    }

    @Test fun scannedBarcodeOfAKnownProductOffersItsDetails() {
        backCamera()
        val run = AppRun().signedIn()
        val create = run.create()
        create.ui.barcodeButton.performClick()
        val scanner = run.settle() as ScannerActivity
        // When the scanner is opened from the create screen, the switch to OCR mode is not
        // offered.
        assertFalse(scanner.ui.switchToOCRButton.isShown)
        // This barcode belongs to seed product 8, so the create screen raises the barcode-exists
        // dialog instead of accepting it.
        scanner.detect("4890000000080")
        run.settleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertSame(create, run.top)
        assertEquals("4890000000080", create.ui.barCodeField.text)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(create.getString(R.string.description_product_barcode_exists), shadowOf(dialog).title)
        // Accepting the dialog opens product 8's details and clears the barcode from the create
        // form.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val details = run.settle()
        assertEquals(8, details.intent.getIntExtra("product_id", 0))
        assertEquals("", create.ui.barCodeField.text)
    }
}
