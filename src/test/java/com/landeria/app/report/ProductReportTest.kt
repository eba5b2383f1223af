/*
 * Checks the product report screen: a non-blank comment is required, an optional front photo goes
 * through the cropper, and the report reaches the server. A generated picture is written to the
 * cropper's cache and returned as the answer to its gallery request. The comment is typed after
 * focus is handed over by hand. After sending, reports reads the server's recorded reports through
 * reflection, and status fetches an uploaded photo's URL.
 */
package com.landeria.app.report

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import com.landeria.app.AppRun
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.product.details
import com.landeria.app.product.freshRun
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import replacement.ReplacementServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO

/** J26 report a problem with a product: a comment and optional photos. */
@RunWith(RobolectricTestRunner::class)
class ProductReportTest {
    @Suppress("UNCHECKED_CAST")
    private fun reports() = ReplacementServer::class.java.getDeclaredField("reports").apply { isAccessible = true }.get(ReplacementServer) as List<Map<String, Any?>>

    /**
     * Opens the URL and returns its HTTP status code; url must be a String or the cast throws.
     */
    private fun status(url: Any?) = (URL(url as String).openConnection() as HttpURLConnection).responseCode

    private fun AppRun.openReport(): ProductReportActivity {
        // Opens product 2's details and taps report; settle returns the activity now on top.
        details(2).ui.reportButtonView.performClick()
        return settle() as ProductReportActivity
    }

    /** The user on the cropper the report screen opened: picks a picture in the gallery it opens, then OK. */
    private fun AppRun.cropAPicture() {
        val crop = settleUntil { top is CropImageActivity }
        // A blank 60 by 40 RGB PNG is written to the cropper's cache and used as the picked
        // picture.
        val picture = File(crop.cacheDir, "pack.png").also { ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Answers the last outgoing GET_CONTENT intent with RESULT_OK and the file's URI, as the
        // gallery would.
        shadowOf(crop).receiveResult(external.last { it.action == Intent.ACTION_GET_CONTENT }, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // Finds the OK button by its text among touchable views and taps it to accept the crop.
        crop.window.decorView.touchables.first { it is Button && it.text == crop.getString(android.R.string.ok) }.performClick()
        settleUntil { top is ProductReportActivity }
    }

    /** The user types in the comment box (Robolectric tracks no window focus: the focused view is handed over). */
    private fun ProductReportActivity.type(text: String) {
        ui.commentTextArea.requestFocus()
        shadowOf(this).setCurrentFocus(ui.commentTextArea)
        ui.commentTextArea.setText(text)
    }

    @Test fun aReportWithAFrontPhotoIsSentAndThePhotoUploaded() {
        val run = freshRun()
        val report = run.openReport()
        // Send starts disabled because the comment is empty.
        assertFalse(report.ui.sendButton.isEnabled)
        report.ui.imageUploadFront.performClick()
        run.cropAPicture()
        // The front slot now holds the cropped picture.
        assertNotNull(report.ui.imageUploadFront.content)
        report.type("The pack shows a different barcode")
        assertTrue(report.ui.sendButton.isEnabled)
        report.ui.sendButton.performClick()
        run.settleUntil { run.top is ProductDetailsActivity }
        val sent = reports().single()
        // The report carries product 2, user 1 and the typed comment; the front photo URL answers
        // 200 and no back photo URL is set.
        assertEquals(listOf(2, 1, "The pack shows a different barcode"), listOf(sent["product_id"], sent["user_id"], sent["comment"]))
        assertEquals(200, status(sent["front_photo_url"]))
        assertNull(sent["back_photo_url"])
    }

    @Test fun aBlankCommentCannotBeSentAndWithoutPhotosNoneIsAnnounced() {
        val run = freshRun()
        val report = run.openReport()
        // A comment of only spaces keeps Send disabled, so blank counts as empty.
        report.type("   ")
        assertFalse(report.ui.sendButton.isEnabled)
        report.type("Wrong name")
        report.ui.sendButton.performClick()
        run.settleUntil { run.top is ProductDetailsActivity }
        val sent = reports().single()
        assertEquals("Wrong name", sent["comment"])
        // Without photos, both photo keys are absent from the report rather than present with
        // null.
        assertFalse(sent.containsKey("front_photo_url") || sent.containsKey("back_photo_url"))
    }
}
