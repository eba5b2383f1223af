/*
 * Watches the account-create response. A non-null response goes through the optional photo upload
 * and then SignUpCreatedLambda. Null hides loading and offers a network retry that resubmits
 * through the done button.
 */
package com.landeria.app.signup

import android.arch.lifecycle.Observer
import com.landeria.app.model.OSResponse

internal class SignUpResponseObserver(val activity: SignUpActivity) : Observer<OSResponse.UserCreateResponse?> {
    override fun onChanged(response: OSResponse.UserCreateResponse?) {
        if (response != null) {
            activity.uploadPhotoIfNeeded(response.upload_photo_info, SignUpCreatedLambda(this, response))
        } else {
            activity.hideLoading()
            activity.showNetworkErrorWithRetry(SignUpDoneClickLambda(activity))
        }
    }
}
