/*
 * Runs a form that either creates an account or edits the current user's profile, depending on
 * whether OSUserManager holds a current user. viewDidLoad loads a pending sign-up user, or the
 * current user's updatable fields, into vm.signupData and shapes the form from login_type and
 * targetType. Field validity streams, text-change streams and helper listeners all end in
 * validateForm, which enables the done button together with referrerValid. The done button copies
 * the field text back into signupData and calls apiSignUp or apiUpdateUser; the observers
 * registered in subscribeSignUp and subscribeUpdate handle the responses. ui is lateinit and is
 * created in setupUI, so that method must run before viewDidLoad touches ui.
 */
package com.landeria.app.signup

import android.arch.lifecycle.Observer
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore

import com.jakewharton.rxbinding2.widget.RxTextView
import com.landeria.app.R
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSResponse
import com.landeria.app.model.OSUser
import com.landeria.app.utils.GlideApp
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.gone
import com.landeria.app.utils.s
import com.landeria.app.utils.show
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.setContentView
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor

class SignUpActivity: BaseVmActivity<SignUpViewModel>() {
    // signup or modify user info
    lateinit var ui: SignUpUI

    /**
     * Set to false as soon as the referral field holds any text and back to true when it is
     * emptied; validateForm enables done only while this is true.
     */
    var referrerValid = true

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        // The view model must exist before the subscribe calls, because all three read vm.
        setupViewModel(SignUpViewModel::class.java)
        subscribeFormState()
        subscribeSignUp()
        subscribeUpdate()

        // Prefill from a pending sign-up user
        OSUserManager.signUpUser?.let {
            vm.signupData.display_name = it.display_name
            vm.signupData.login_type = it.login_type
            vm.signupData.login_id = it.login_id
            vm.signupData.gender = it.gender
            vm.signupData.password = it.password
            vm.signupData.email = it.email
        }
        // It is used once, so a later sign-up with email starts blank.
        OSUserManager.signUpUser = null

        // A logged-in user edits the profile or upgrades an anonymous account
        OSUserManager.currentUser?.let {
            // This replaces the whole signupData object, so for a logged-in user the prefill above
            // is discarded.
            vm.signupData = it.onlyFieldForUpdate()

            if(intent.getBooleanExtra("anonymous_signup", false)){
                ui.nav.title = s(R.string.create_account)
                // targetType 1 makes the done button copy the field text even for login_type 4,
                // and it makes validateForm require a password.
                vm.targetType = 1
            } else {
                ui.nav.title = s(R.string.edit_profile)

                ui.passwordField.show = false
                ui.passwordLabel.show = false
            }
        }

        // Login type 4 with no targetType gets the reduced form with done enabled at once; every
        // other case prefills name and email with name validation off and the email check icon
        // hidden.
        if (vm.signupData.login_type == 4 && vm.targetType == null) {
            ui.reduceForAnonymous()
            ui.enableDone(true)
        } else {
            ui.displayNameField.isNeedValidation = false
            ui.displayNameField.text = vm.signupData.display_name
            ui.emailField.text = vm.signupData.email
            ui.emailField.validationImage.alpha = 0f
        }
        // Types 2 and 3 hide the password. Type 3 also pushes true into emailField.isValid; since
        // subscribeFormState already subscribed, this runs validateForm right away.
        when(vm.signupData.login_type){
            2 -> {
                ui.passwordLabel.gone()
                ui.passwordField.gone()
            }
            3 -> {
                ui.passwordLabel.gone()
                ui.passwordField.gone()
                ui.emailField.isValid.onNext(true)
                ui.emailField.text = vm.signupData.email
                ui.emailField.validationImage.alpha = 0f
            }
            else -> {}
        }

        vm.signupData.gender?.let {
            when(it){
                OSUser.Gender.M -> {
                    ui.maleButton.isSelected = true
                }
                OSUser.Gender.F -> {
                    ui.femaleButton.isSelected = true
                }
                OSUser.Gender.U -> {
                    ui.unspecificButton.isSelected = true
                }
            }
        }

        // Set when the stored photo_url is handed to Glide, so the login-id picture below is only
        // tried when there is no photo_url.
        var handled = false
        vm.signupData.photo_url?.let {
            GlideApp.with(this).load(it).placeholder(d(R.drawable.btn_edit_profile_pic_active)).into(ui.avatarImageView) ?. let {
                handled = true
            }
        }

        if (!handled) {
            // For login type 3 the avatar comes from a 300x300 picture URL built from login_id.
            if (vm.signupData.login_type == 3) {
                val picUrl = "https://graph.facebook.com/${vm.signupData.login_id}/picture?width=300&height=300"
                GlideApp.with(this).load(picUrl).placeholder(d(R.drawable.btn_edit_profile_pic_active)).into(ui.avatarImageView)
            }
        }

        // Shows the definition of the age group whose id matches signupData.age_group, or "---"
        // when definitions are not loaded or no id matches.
        val group = OSGlobal.fieldDefinitions?.age_groups ?.firstOrNull { it.id == vm.signupData.age_group } ?. definition ?: "---"
        ui.ageGroupButton.text = group

        ui.reloadHealthTags(vm)

        // A non-empty stored referrer is shown and the field is locked. Because the field is
        // disabled, the done button will not copy the code back, and the view model's copy is
        // cleared here.
        vm.signupData.referrer?.let {
            if(it.length > 0) {
                ui.referralCodeTextfield.textfield.setText(it)
                ui.referralCodeTextfield.isNeedValidation = false
                ui.referralCodeTextfield.textfield.isEnabled = false
                vm.signupData.referrer = null
            }
        }
        // In every branch the referral field shows no validation icon.
        ui.referralCodeTextfield.isNeedValidation = false
        ui.referralCodeTextfield.validationImage.alpha = 0f
    }

    override fun setupUI() {
        super.setupUI()

        ui = SignUpUI()
        ui.setContentView(this)

        // This is the default title; viewDidLoad may change it to create_account or edit_profile.
        ui.nav.title = s(R.string.create_account)

        ui.enableDone(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results with request code 1000 carry the chosen health condition ids under "healths".
        // They replace the stored list and redraw the tags.
        if (requestCode == 1000 && data != null) {
            data.getIntegerArrayListExtra("healths")?.let {
                vm.signupData.health_conditions = it
                ui.reloadHealthTags(vm)
            }
        }

        // A successful crop is decoded into a bitmap, shown in the avatar and kept in
        // vm.uploadBitmap, where uploadPhotoIfNeeded reads it later.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                val resultUri = result.uri
                val uploadBitmap: Bitmap? = MediaStore.Images.Media.getBitmap(contentResolver, resultUri)

                ui.avatarImageView.setImageDrawable(null)
                ui.avatarImageView.setImageBitmap(uploadBitmap)
                vm.signupData.photo_file_format = "jpg"

                vm.uploadBitmap = uploadBitmap
            }
        }
    }

    private fun subscribeFormState() {
        // Each label is black_26 while its field is active and inactive_grey otherwise, including
        // when the value is null.
        ui.displayNameField.isActiveStyle.observe(this, Observer {
            ui.displayNameLabel.textColor = if (it == true)
                c(R.color.black_26)
            else
                c(R.color.inactive_grey)
        })

        ui.emailField.isActiveStyle.observe(this, Observer {
            ui.emailLabel.textColor = if (it == true)
                c(R.color.black_26)
            else
                c(R.color.inactive_grey)
        })

        ui.passwordField.isActiveStyle.observe(this, Observer {
            ui.passwordLabel.textColor = if (it == true)
                c(R.color.black_26)
            else
                c(R.color.inactive_grey)
        })

        // Any change in a field's validity runs the whole form check again.
        ui.displayNameField.isValid.subscribe {
            validateForm()
        }

        ui.emailField.isValid.subscribe {
            validateForm()
        }

        ui.passwordField.isValid.subscribe {
            validateForm()
        }

        // skipInitialValue drops the first emission and skip(1) drops the first real change, such
        // as the text set in viewDidLoad. After that, text with 6 or more characters runs the
        // check: "abcde" does not, "abcdef" does.
        val obs = RxTextView.textChangeEvents(ui.displayNameField.textfield).skipInitialValue()
        if (OSUserManager.currentUser == null) {
            obs.debounce(500, TimeUnit.MILLISECONDS)
        }
        obs.distinctUntilChanged().skip(1).subscribe {
            if (it.view().text.toString().length >= 6) {
                validateForm()
            }
        }

        // Unlike the name stream, this stream keeps its initial value, so SignUpActivityEmailCheck
        // also sees the starting text.
        val emObs = RxTextView.textChangeEvents(ui.emailField.textfield)
        if (OSUserManager.currentUser == null) {
            emObs.debounce(500, TimeUnit.MILLISECONDS)
        }
        emObs.subscribe(SignUpActivityEmailCheck(this))

        // ============Setup gender==============
        listOf(ui.maleButton, ui.femaleButton, ui.unspecificButton).apply {
            // Each button's listener is given the list of all three buttons along with the
            // activity.
            forEach {
                it.onClick(SignUpActivityGenderSelection(this@SignUpActivity, this@apply))
            }
        }
        ui.ageGroupButton.onClick(SignUpActivityAgeGroupPicker(this))
        ui.healthButton.onClick(SignUpActivityHealthListLauncher(this))

        // Referral listeners are attached only when there is no current user or the current user
        // has no referrer. In that case the locked field above does not apply.
        if (OSUserManager.currentUser == null || OSUserManager.currentUser?.referrer == null) {
            RxTextView.textChangeEvents(ui.referralCodeTextfield.textfield).skipInitialValue().subscribe {
                if(ui.referralCodeTextfield.textfield.text!!.length == 0){
                    referrerValid = true
                    validateForm()
                } else {
                    referrerValid = false
                    ui.enableDone(false)
                }
            }
            // A separate stream, debounced by 500 ms, passes the referral text to
            // SignUpActivityReferralCheck.
            RxTextView.textChangeEvents(ui.referralCodeTextfield.textfield).debounce(500, TimeUnit.MILLISECONDS).subscribe(SignUpActivityReferralCheck(this))
        }

        ui.uploadAvatarButton.onClick {
            // Square crop with guidelines; the result comes back to onActivityResult under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setFixAspectRatio(true)
                    .setAspectRatio(1, 1)
                    .start(self)
        }

        ui.doneButton.onClick {
            // login type 0 without a login id falls back to login type 1
            if(vm.signupData.login_type == 0 && vm.signupData.login_id.isNullOrBlank()){
                vm.signupData.login_type = 1
            }
            // Name, email and referral text are copied for every case except type 4 without an
            // upgrade. The referrer is copied only when the field is still enabled and not empty.
            if (vm.signupData.login_type != 4 || vm.targetType == 1) {
                vm.signupData.display_name = ui.displayNameField.text
                vm.signupData.email = ui.emailField.text
                if(ui.referralCodeTextfield.textfield.isEnabled && ui.referralCodeTextfield.textfield.text!!.length > 0){
                    vm.signupData.referrer = ui.referralCodeTextfield.text
                }
            }

            // A blank password field leaves signupData.password as it was, for example when
            // editing a profile with the field hidden.
            if (!(ui.passwordField.text.isNullOrBlank())) {
                vm.signupData.password = ui.passwordField.text
            }

            showLoading()
            // With no current user this creates an account; otherwise it updates the user, which
            // includes upgrading an anonymous account when targetType is 1.
            if (OSUserManager.currentUser == null) {
                vm.apiSignUp()
            } else {
                vm.apiUpdateUser()
            }
        }
    }

    private fun subscribeSignUp() {
        vm.signupResponse.observe(this, SignUpResponseObserver(this))
    }

    private fun subscribeUpdate() {
        vm.updateResponse.observe(this, SignUpUpdateResponseObserver(this))
    }

    /**
     * When upload info is present, vm.uploadBitmap is scaled to 1200x1200 and uploaded, and
     * finishCallback runs once the upload call reports back.
     */
    fun uploadPhotoIfNeeded(uploadPhotoInfo: OSResponse.UploadPhotoInfo?, finishCallback: () -> Unit) {

        if (uploadPhotoInfo != null) {
            val scaledBitmap = Bitmap.createScaledBitmap(vm.uploadBitmap, 1200, 1200, true)
            vm.apiUploadPhoto(this, uploadPhotoInfo, scaledBitmap) {
                finishCallback()
            }
        } else {
            // call finishCallback directly
            finishCallback()
        }
    }
    /**
     * Shows the first invalid field's error and enables the done button only when the form can be sent.
     */
    fun validateForm() {

        // Fields are checked in the order name, email, password, and the first failure sets the
        // message. Empty fields are not flagged. Example: a valid name plus email "a@" marked
        // invalid shows error_invalid_email and disables done.
        var errorMsg: String? = s(R.string.error_invalid_username)
        var canContinue = true
        if (ui.displayNameField.text.toString().length > 0 && ui.displayNameField.isValid.value == false) {
            canContinue = false
        } else if (ui.emailField.text.toString().length > 0 && ui.emailField.isValid.value == false) {
            errorMsg = s(R.string.error_invalid_email)
            canContinue = false
        } else if (ui.passwordField.text.toString().length > 0 && ui.passwordField.isValid.value == false) {
            errorMsg = s(R.string.error_invalid_password)
            canContinue = false
        } else {
            errorMsg = null
        }

        ui.showErrorMsg(errorMsg)
        // Done is disabled first and enabled again only when the fields pass and the referral is
        // valid.
        ui.enableDone(false)
        if(canContinue && referrerValid){
            ui.enableDone(true)
        }

        // For new sign-ups with login_type 1, and for anonymous upgrades, an empty or invalid
        // password disables done again even after the checks above passed.
        if (OSUserManager.currentUser == null || vm.targetType == 1) {
            if (vm.signupData.login_type == 1 || vm.targetType == 1) {
                if (ui.passwordField.textfield.text!!.length == 0 || ui.passwordField.isValid.value == false) {
                    ui.enableDone(false)
                }
            }
        }
    }
}
