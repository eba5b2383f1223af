/*
 * Exercises the OCR scan path. A shutter photo or a gallery picture is cropped and sent for
 * annotation, and the result screen lists the identified ingredients. PhotoCamera replaces
 * Camera.takePicture so the shutter delivers a picture of the lines in label. MediaStoreProvider,
 * registered before each test, answers MediaStore calls on the shutter path by mapping inserted
 * items to files in the cache directory. Each test sets label before scanning. results waits until
 * hud is no longer showing and an annotation response is present.
 */
package com.landeria.app.scan

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.hardware.Camera
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import com.landeria.app.AppRun
import com.landeria.app.ingredient.IngredientDetailActivity
import com.landeria.app.product.create.ProductCreateActivity
import com.landeria.app.share.ProductIngredientAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import java.io.File
import org.junit.Before

/** J35 (OCR scan: shutter or gallery, crop) and J36 (identified ingredients). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ScanOCRTest.PhotoCamera::class])
class ScanOCRTest {
    /** The camera takes a photo of [label]. */
    @Implements(Camera::class)
    class PhotoCamera : ShadowCamera() {
        /**
         * Skips the shutter and raw callbacks and hands only jpeg a rendered picture of label; a
         * null jpeg callback receives nothing.
         */
        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            jpeg?.onPictureTaken(textPicture(*label, format = "jpg"), null)
        }
    }

    /** The phone's media store, where the shutter path saves the photo for the cropper. */
    class MediaStoreProvider : ContentProvider() {
        /**
         * Counts inserts so each new item gets its own number appended to the URI.
         */
        private var count = 0
        override fun onCreate() = true
        /**
         * Appends the next number to the given URI, so the first insert ends in 1 and the second
         * in 2.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "${++count}")
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
                ParcelFileDescriptor.open(File(context!!.cacheDir, "media${uri.lastPathSegment}.jpg"), ParcelFileDescriptor.parseMode(mode))
        /**
         * Queries return an empty cursor with the requested columns.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p)
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 1
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri) = "image/jpeg"
    }

    @Before fun phoneWithAMediaStore() {
        // Registers the provider under MediaStore's authority before each test, so the app's media
        // store calls reach it.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    /**
     * The == true turns the null from a top activity that is not a result screen into false, so
     * the wait keeps going.
     */
    private fun AppRun.results() = settleUntil {
        (top as? ScanOCRResultActivity)?.run { hud?.isShowing == false && vm.annotationResponse.value != null } == true
    } as ScanOCRResultActivity

    @Test fun shutterPhotoIdentifiesIngredientsSortedByTheChosenBox() {
        // Five names across two lines; the results below show Aqua listed as Water and Parfum as
        // Fragrance.
        label = arrayOf("Ingredients: Aqua, Glycerin, Parfum,", "Triclosan, Sodium Laureth Sulfate.")
        val (run, scanner) = scanner()
        scanner.ui.shutterButton.performClick()
        run.cropOk()
        val result = run.results()
        fun shown() = (result.ui.recyclerView.adapter as ProductIngredientAdapter).items.map { it.ingredient_name }
        assertTrue(run.texts().contains("5 identifiable ingredients"))
        // This is the order before any box is chosen.
        assertEquals(listOf("Fragrance", "Triclosan", "Sodium Laureth Sulfate", "Glycerin", "Water"), shown())
        // Choosing ingestBox reorders the list by that box's scores.
        result.ui.ingestBox.performClick()
        run.settle()
        // equal scores by name, unknown ("?") last
        assertEquals(listOf("Triclosan", "Sodium Laureth Sulfate", "Glycerin", "Water", "Fragrance"), shown())

        // tapRow returns the activity that the tap opened.
        val detail = run.tapRow("Triclosan")
        assertTrue(detail is IngredientDetailActivity)
        // Triclosan arrives as ingredient_id 14; the default 0 would mean the extra was missing.
        assertEquals(14, detail.intent.getIntExtra("ingredient_id", 0))
        detail.finish()
        // Finishing the detail screen returns to the same result instance.
        assertSame(result, run.settle())
        result.ui.nav.rightButton.performClick()
        // The nav's right button leads on to product creation.
        assertTrue(run.settle() is ProductCreateActivity)
    }

    @Test fun galleryPhotoWithoutIngredientsShowsNoResult() {
        val (run, scanner) = scanner()
        scanner.ui.choosePhotoView.performClick()
        run.settle()
        val pick = run.external.last()
        // The gallery button starts a chooser whose wrapped intent is GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // A picture whose text names no ingredient yields an empty result.
        val photo = File(scanner.cacheDir, "gallery.png").apply { writeBytes(textPicture("Best before end of May")) }
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        run.cropOk()
        val result = run.results()
        assertEquals(View.VISIBLE, result.ui.noResultView.visibility)
    }

    companion object {
        /**
         * PhotoCamera reads label; it starts empty, so a test that uses the shutter sets it first.
         */
        var label = arrayOf<String>()
    }
}
