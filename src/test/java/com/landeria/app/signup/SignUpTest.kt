/*
 * Walks the email sign-up form and its health-conditions picker as a user would, starting from a
 * fresh run or, in one test, from an anonymous user's profile edit. The form's rules are read back
 * through its error strip and the Done button's enabled state. The picker is read from its list
 * adapter's FieldDefinition items, not from drawn rows. Several checks wait with until, because
 * the email and referral checks and the picker's search finish only after the app has worked. The
 * cropper's gallery step is answered by hand with a result intent.
 */
package com.landeria.app.signup

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.landeria.app.AppRun
import com.landeria.app.base.MainActivity
import com.landeria.app.landing.LandingActivity
import com.landeria.app.landing.freshRun
import com.landeria.app.landing.until
import com.landeria.app.misc.OSGlobal
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.FieldDefinition
import com.landeria.app.model.OSUser
import com.landeria.app.share.HealthListActivity
import com.landeria.app.views
import com.theartofdev.edmodo.cropper.CropImageActivity
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

/** J7: sign up with email; J8: the health conditions picker. */
@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    private fun signUpScreen(run: AppRun): SignUpActivity {
        (run.launch() as LandingActivity).ui.signupButton.performClick()
        return run.settle() as SignUpActivity
    }

    /**
     * Returns null whenever the strip is hidden, whatever text the label still holds.
     */
    private fun SignUpActivity.error() = if (ui.errorView.visibility == View.VISIBLE) ui.errorLabel.text.toString() else null

    /**
     * Reads the adapter, not the views, so rows off screen count too; each item's definition is
     * its name and its selected flag is its tick.
     */
    private fun healthRows(list: StickyListHeadersListView) = (0 until list.adapter.count).map { list.adapter.getItem(it) as FieldDefinition }

    private fun healthNames(list: StickyListHeadersListView) = healthRows(list).map { it.definition }

    private fun ticked(list: StickyListHeadersListView) = healthRows(list).filter { it.selected }.map { it.definition }

    /** Taps the selection circle of the row [name]. */
    private fun tapHealth(list: StickyListHeadersListView, name: String) {
        // The row is built fresh through getView with no view to reuse, and its child tagged 2 is
        // the selection circle. The name must be in the current, possibly filtered, list.
        val row = healthNames(list).indexOf(name)
        (list.adapter.getView(row, null, list) as ViewGroup).findViewWithTag<View>(2).performClick()
    }

    private fun search(run: AppRun, health: HealthListActivity, text: String): StickyListHeadersListView {
        val list = health.find<StickyListHeadersListView>()
        health.find<EditText>().setText(text)
        // Waits until every listed name contains the text, ignoring case, and at least one row is
        // listed; for "NUT" that leaves Nut allergy alone. With an empty text every name matches,
        // so the wait can end on a single row.
        run.until { healthNames(list).all { it.contains(text, true) } && list.adapter.count > 0 }
        return list
    }

    /** The cropper's screen: the user picks a picture (the gallery's part is played here), then taps OK. */
    private fun cropAvatar(run: AppRun, signUp: SignUpActivity) {
        signUp.ui.uploadAvatarButton.performClick()
        val crop = run.settle() as CropImageActivity
        // A small solid-colour JPEG in the cropper's cache becomes the picked picture. It is
        // handed back as the answer to the last ACTION_GET_CONTENT intent the app sent, as a
        // gallery would hand it back.
        val picture = File(crop.cacheDir, "picked.jpg")
        val bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 80, 40)) }
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val pick = run.external.last { it.action == Intent.ACTION_GET_CONTENT }
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        crop.find<Button> { it.text == "OK" }.performClick()
        assertEquals(signUp, run.settle())
    }

    @Test fun emailSignUpWithEveryFieldReachesMain() {
        val run = freshRun()
        val signUp = signUpScreen(run)
        val ui = signUp.ui
        assertFalse(ui.doneButton.isEnabled)
        ui.displayNameField.type("Sally Signup")
        // Passing the run makes the app settle between the text so far and the email's last key.
        ui.emailField.type("sally@example.com", run)
        ui.passwordField.type("sally-pass")
        ui.femaleButton.performClick()
        ui.ageGroupButton.performClick()
        // Item 1 of the age-group list reads 18-30 and is saved as age_group 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("18-30", ui.ageGroupButton.text)

        ui.healthButton.performClick()
        val health = run.settle() as HealthListActivity
        tapHealth(search(run, health, "asth"), "Asthma")
        health.find<Button> { it.text == "Done" }.performClick()
        assertEquals(signUp, run.settle())
        // Asthma is saved as condition id 2.
        assertEquals(listOf(2), signUp.vm.signupData.health_conditions)

        // The referral code is an existing account's email, and it comes back as the new user's
        // referrer.
        ui.referralCodeTextfield.type("tester@example.com")
        cropAvatar(run, signUp)
        // Done becomes enabled only after the app has worked, so the test waits for it instead of
        // asserting at once.
        run.until { ui.doneButton.isEnabled }
        ui.doneButton.performClick()
        run.until { run.top is MainActivity }

        val me = OSUserManager.currentUser!!
        assertEquals(listOf("Sally Signup", "sally@example.com", "tester@example.com"), listOf(me.display_name, me.email, me.referrer))
        assertEquals(listOf<Any?>(1, OSUser.Gender.F, 2, listOf(2)), listOf(me.login_type, me.gender, me.age_group, me.health_conditions))
        // The photo URL must serve non-empty bytes for the uploaded avatar.
        assertTrue(URL(me.photo_url).readBytes().isNotEmpty())
    }

    @Test fun nameEmailAndPasswordRulesGateDone() {
        val run = freshRun()
        val signUp = signUpScreen(run)
        val ui = signUp.ui
        ui.displayNameField.type("Sally")
        // "Sally" is refused as a username, while "Sally Signup" clears the error.
        assertEquals("Please enter a username.", signUp.error())
        ui.displayNameField.type("Sally Signup")
        assertEquals(null, signUp.error())
        assertFalse(ui.doneButton.isEnabled)
        ui.emailField.type("sally@example")
        assertEquals("Please enter a valid email.", signUp.error())
        ui.emailField.type("tester@example.com", run)
        // The taken-email error shows only after the app has worked, hence the wait; a new address
        // clears it the same way.
        run.until { signUp.error() == "This Email is already taken." }
        ui.emailField.type("sally@example.com", run)
        run.until { signUp.error() == null }
        ui.passwordField.type("short")
        // Five characters fall short of eight. After that, an empty password keeps Done disabled.
        assertEquals("Password must be at least 8 characters.", signUp.error())
        assertFalse(ui.doneButton.isEnabled)
        ui.passwordField.type("")
        assertFalse(ui.doneButton.isEnabled)
        ui.passwordField.type("sally-pass")
        assertEquals(null, signUp.error())
        assertTrue(ui.doneButton.isEnabled)
    }

    @Test fun referralCodeMustBeTheEmailOfAnExistingAccount() {
        val run = freshRun()
        val signUp = signUpScreen(run)
        val ui = signUp.ui
        ui.displayNameField.type("Sally Signup")
        ui.emailField.type("sally@example.com", run)
        ui.passwordField.type("sally-pass")
        run.until { ui.doneButton.isEnabled }
        // Pairs of a code and whether it is accepted: an unknown email and a non-email are
        // refused, the seed account's email is accepted, and an empty code counts as none. Each
        // step waits until the error label and Done both agree with that verdict.
        for ((code, valid) in listOf("nobody@example.com" to false, "tester@example.com" to true, "tester" to false, "" to true)) {
            ui.referralCodeTextfield.type(code)
            run.until { ui.referralErrorLabel.visibility == (if (valid) View.GONE else View.VISIBLE) && ui.doneButton.isEnabled == valid }
        }
        // with the password erased, erasing a code leaves Done to the other fields
        ui.passwordField.type("")
        ui.referralCodeTextfield.type("tester")
        ui.referralCodeTextfield.type("")
        run.settle()
        assertFalse(ui.doneButton.isEnabled)
    }

    @Test fun healthPickerIsSortedSearchableAndTogglesSelection() {
        val run = freshRun()
        val signUp = signUpScreen(run)
        // a condition without a name, as the server may send one, is never listed
        OSGlobal.fieldDefinitions = OSGlobal.fieldDefinitions!!.run { copy(health_conditions = health_conditions + FieldDefinition(99, "")) }
        signUp.ui.healthButton.performClick()
        var health = run.settle() as HealthListActivity
        val list = health.find<StickyListHeadersListView>()
        val all = listOf("Asthma", "Diabetes", "Eczema", "Nut allergy", "Pregnancy")
        // Five names in alphabetical order, and each row's header holds the first letter of its
        // name.
        assertEquals(all, healthNames(list))
        assertEquals(listOf("A", "D", "E", "N", "P"), all.indices.map {
            ((list.adapter.getHeaderView(it, null, list) as ViewGroup).getChildAt(0) as TextView).text.toString() })
        tapHealth(list, "Eczema")
        tapHealth(search(run, health, "ma"), "Asthma")
        // "ma" keeps both Asthma and Eczema; Eczema's tick from before the search is still part of
        // the saved list at the end.
        assertEquals(listOf("Asthma", "Eczema"), healthNames(list))
        tapHealth(search(run, health, "NUT"), "Nut allergy")
        // A second tap on the same row unticks it, so Nut allergy ends up unselected.
        tapHealth(list, "Nut allergy")
        search(run, health, "")
        // After an empty search, the wait inside search can end on one row, so this waits for more
        // than one row before comparing with the full list.
        run.until { healthNames(list).size > 1 }
        assertEquals(all, healthNames(list))
        health.find<Button> { it.text == "Done" }.performClick()
        run.settle()
        // Only the two ticked rows are saved: Eczema's id 1 and Asthma's id 2.
        assertEquals(listOf(1, 2), signUp.vm.signupData.health_conditions)

        signUp.ui.healthButton.performClick()
        health = run.settle() as HealthListActivity
        // Reopening the picker from the form shows the saved selection ticked.
        assertEquals(listOf("Asthma", "Eczema"), ticked(health.find()))
    }

    @Test fun aPickerLeftWithoutDoneKeepsNoTicks() {
        val run = anonymous() // an anonymous user's profile has no health conditions to pass in
        // The profile tab's right bar button opens SignUpActivity as an edit screen.
        run.profileTab().ui.rightBarButtonView.performClick()
        val edit = run.settle() as SignUpActivity
        fun picker(): StickyListHeadersListView {
            edit.ui.healthButton.performClick()
            return (run.settle() as HealthListActivity).find()
        }
        tapHealth(picker(), "Eczema")
        // Back leaves the picker without Done, so the Eczema tick is dropped and the reopened
        // picker shows none.
        run.top.onBackPressed()
        assertEquals(edit, run.settle())
        assertEquals(emptyList<String>(), ticked(picker()))
    }
}

/** The first view of type [T] on this screen that satisfies [where]. */
internal inline fun <reified T : View> Activity.find(where: (T) -> Boolean = { true }): T = window.decorView.views().filterIsInstance<T>().first(where)
