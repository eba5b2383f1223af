/*
 * Base ViewModel with a page counter and a JPEG photo upload. The upload shrinks the bitmap,
 * compresses it and sends it through API in the background, then reports the result on the main
 * thread. It also reads and writes tutorial flags in SharedPreferences.
 */
package com.landeria.app.base

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.model.OSResponse
import com.landeria.app.utils.log
import io.reactivex.disposables.CompositeDisposable
import java.io.ByteArrayOutputStream
import kotlin.math.min
import okhttp3.MediaType
import okhttp3.RequestBody
import org.jetbrains.anko.doAsync

open class BaseViewModel: ViewModel() {
    var disposeBag = CompositeDisposable()
    /**
     * nextPage and previousPage move the page by one, with no bounds; resetPage sets it back to 1.
     */
    var page: Int = 1 // start with 1
    /**
     * Starts at 0, so observers get a non-null value.
     */
    var loadingRequests = MutableLiveData<Int>().apply { value = 0 }

    fun nextPage() {
        page += 1
    }

    fun previousPage() {
        page -= 1
    }

    fun resetPage() {
        page = 1
    }

    // Scales and uploads the bitmap off the main thread
    fun apiUploadPhoto(
            context: Context,
            uploadInfo: OSResponse.UploadPhotoInfo,
            bitmap: Bitmap?,
            callback: ((Boolean) -> Unit)) {

        // A null bitmap returns at once, and the callback is never called.
        if (bitmap == null) {
            log("bitmap is null")
            return
        }

        // Scaling and compression run on a background thread.
        context.doAsync {

            val scaledBitmap = scaleDown(bitmap)
            val byteArray = bitmapToByteArray(scaledBitmap)

            // If uploadInfo.headers is null, the upload is sent with no extra headers.
            API.uploadPhoto(
                    uploadInfo.url,
                    uploadInfo.headers?.toMap() ?: hashMapOf(),
                    RequestBody.create(MediaType.parse("image/jpeg"), byteArray)
            )
                    .routeAsyncToUI()
                    .subscribe({
                        // routeAsyncToUI delivers both callbacks on the main thread.
                        log("upload image api success")
                        callback(true)
                    },  {
                        log("upload image api fail")
                        callback(false)
                    })
        }
    }

    // Called on a background thread
    internal fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // JPEG, as the upload's content type says.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        return stream.toByteArray()
    }

    // Called on a background thread
    fun scaleDown(
            realImage: Bitmap,
            maxImageSize: Float = 800f,
            filter: Boolean = true): Bitmap {
        // The smaller ratio keeps the aspect ratio while fitting both sides into maxImageSize. For
        // example, 1600x1200 gives min(0.5, 0.667)=0.5, so 800x600. Smaller images grow: 400x300
        // gives ratio 2, so 800x600.
        val ratio: Float = min(
                maxImageSize / realImage.width,
                maxImageSize / realImage.height)
        val width: Int = Math.round(ratio * realImage.width)
        val height: Int = Math.round(ratio * realImage.height)

        return Bitmap.createScaledBitmap(
                realImage, width,
                height, filter)
    }


    // tutorial
    fun haveShownTutorial(sp: SharedPreferences?, key: String): Boolean {
        // A null SharedPreferences counts as shown (true); a missing key counts as not shown
        // (false).
        return sp?.getBoolean(key, false) ?: true
    }

    fun setHaveShownTutorial(spe: SharedPreferences.Editor?, key: String) {
        if (spe == null) return
        spe.putBoolean(key, true)
        // apply() writes to disk asynchronously.
        spe.apply()
    }
}
