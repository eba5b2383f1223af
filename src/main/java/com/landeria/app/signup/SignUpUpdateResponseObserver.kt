/*
 * Watches the profile-update response, which uses the create response type. Success runs the photo
 * upload if needed and then SignUpUpdatedLambda. Null hides loading and offers a retry through the
 * done button.
 */
package com.landeria.app.signup

import android.arch.lifecycle.Observer
import com.landeria.app.model.OSResponse

internal class SignUpUpdateResponseObserver(val activity: SignUpActivity) : Observer<OSResponse.UserCreateResponse?> {
    override fun onChanged(response: OSResponse.UserCreateResponse?) {
        if (response != null) {
            activity.uploadPhotoIfNeeded(response.upload_photo_info, SignUpUpdatedLambda(this, response))
        } else {
            activity.hideLoading()
            activity.showNetworkErrorWithRetry(SignUpUpdateDoneClickLambda(activity))
        }
    }
}
