/*
 * Completion handler for a profile photo upload. On success it posts the resized bitmap on KBus as
 * a ProfilePicUpdatedEvent for subscribers. The callback runs whether or not the upload succeeded.
 */
package com.landeria.app.signup

import android.graphics.Bitmap
import cafe.adriel.kbus.KBus
import com.landeria.app.model.OSResponse
import com.landeria.app.model.ProfilePicUpdatedEvent

internal class UploadPhotoResultLambda(val resizedImage: Bitmap, val activity: SignUpActivity,
                              val info: OSResponse.UploadPhotoInfo, val callback: () -> Unit)
    : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            KBus.post(ProfilePicUpdatedEvent(resizedImage))
        }
        callback()
    }
}
