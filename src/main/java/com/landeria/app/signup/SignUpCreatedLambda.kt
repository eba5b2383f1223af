/*
 * Runs once an account is created and any photo upload has finished: it hides the loading view and
 * signs the new user in, using the stored email and password, or passing the returned user to the
 * third-party sign-in.
 */
package com.landeria.app.signup

import com.landeria.app.model.OSResponse

internal class SignUpCreatedLambda(val parent: SignUpResponseObserver, val response: OSResponse.UserCreateResponse) : () -> Unit {
    override fun invoke() {
        parent.activity.run {
            hideLoading()

            // login type 3 signs in through the third-party flow
            if (response.user.login_type != 3) {
                vm.apiSignInWithEmail(vm.signupData.email!!, vm.signupData.password!!,
                        SignUpSignInResultLambda(this@SignUpCreatedLambda))
            } else {
                // The returned user gets login_id from the form data before the third-party
                // sign-in call.
                response.user.login_id = vm.signupData.login_id
                vm.apiSignInWithThirdParty(response.user, SignUpActivitySignUpResult(this))
            }
        }
    }
}
