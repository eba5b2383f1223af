/*
 * Tests editing a profile and upgrading an anonymous account. Both go through SignUpActivity
 * opened from the Profile tab, and the result is checked against the server with getMe or
 * loginEmail. anonymous and profileTab are helpers shared with other tests: the first starts fresh
 * and taps Landing's anonymous button, the second switches Main's bottom bar to position 4 and
 * returns the fragment tagged "profile".
 */
package com.landeria.app.signup

import android.view.View
import com.landeria.app.AppRun
import com.landeria.app.api.API
import com.landeria.app.base.MainActivity
import com.landeria.app.landing.LandingActivity
import com.landeria.app.landing.freshRun
import com.landeria.app.landing.until
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSRating
import com.landeria.app.model.OSUser
import com.landeria.app.profile.ProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J10: edit the profile from Profile; J11: upgrade an anonymous account to an email account. */
@RunWith(RobolectricTestRunner::class)
class ProfileEditTest {
    /**
     * The edit form opens with the stored name and gender and no password field. Done is enabled
     * only after a change, so until waits for it. The server then reports login type 1, male, the
     * same email and 20 points.
     */
    @Test fun editProfileUpdatesTheAccount() {
        val run = freshRun().signedIn()
        run.launch()
        val profile = run.profileTab()
        profile.ui.rightBarButtonView.performClick()
        val edit = run.settle() as SignUpActivity
        assertEquals("Edit profile", edit.ui.nav.title)
        assertEquals(View.GONE, edit.ui.passwordField.visibility)
        assertEquals("Tester", edit.ui.displayNameField.text)
        assertTrue(edit.ui.femaleButton.isSelected)
        edit.ui.displayNameField.type("Tester Renamed")
        edit.ui.maleButton.performClick()
        run.until { edit.ui.doneButton.isEnabled }
        edit.ui.doneButton.performClick()
        run.until { run.top is MainActivity && profile.ui.userNameTextView.text == "Tester Renamed" }
        val me = API.getMe(1).blockingFirst().body()!!
        assertEquals(listOf<Any?>(1, OSUser.Gender.M, "tester@example.com", 20), listOf(me.login_type, me.gender, me.email, me.total_user_points))
    }

    /**
     * For an anonymous user, the account, referral and avatar sections are hidden and Done is
     * enabled at once. Saving keeps login type 4 and the display name, and stores gender U.
     */
    @Test fun anAnonymousUserEditsOnlyGenderAgeAndHealth() {
        val run = anonymous()
        val (id, name) = OSUserManager.currentUser!!.let { it.user_id!! to it.display_name }
        run.profileTab().ui.rightBarButtonView.performClick()
        val edit = run.settle() as SignUpActivity
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(edit.ui.accountInfoView, edit.ui.referralView, edit.ui.avatarImageView).map { it.visibility })
        assertTrue(edit.ui.doneButton.isEnabled)
        edit.ui.unspecificButton.performClick()
        edit.ui.doneButton.performClick()
        assertTrue(run.settle() is MainActivity)
        val me = API.getMe(id).blockingFirst().body()!!
        assertEquals(listOf<Any?>(4, name, OSUser.Gender.U), listOf(me.login_type, me.display_name, me.gender))
    }

    @Test fun anAnonymousAccountUpgradesToEmailKeepingItsIdAndPoints() {
        val run = anonymous()
        val id = OSUserManager.currentUser!!.user_id!!
        // A review posted through the API raises the user's points to 5. until waits for the
        // profile to pick them up before the create-account button is checked.
        API.postReviews(1, OSRating("Nice", 4, id)).blockingFirst()
        val profile = run.profileTab()
        run.until { OSUserManager.currentUser?.total_user_points == 5 }
        assertEquals(View.VISIBLE, profile.ui.createAccountButton.visibility)
        profile.ui.createAccountButton.performClick()
        val upgrade = run.settle() as SignUpActivity
        assertEquals("Create account", upgrade.ui.nav.title)
        upgrade.ui.displayNameField.type("Anna Upgraded")
        // With only the name and email typed, Done is still off; the password is needed too.
        upgrade.ui.emailField.type("anna@example.com", run)
        run.settle()
        assertFalse(upgrade.ui.doneButton.isEnabled)
        upgrade.ui.passwordField.type("anna-pass")
        run.until { upgrade.ui.doneButton.isEnabled }
        upgrade.ui.doneButton.performClick()
        run.until { run.top is MainActivity && profile.ui.createAccountButton.visibility == View.GONE }
        val me = OSUserManager.currentUser!!
        // The upgraded user keeps the anonymous id and points but now has login type 1 and the new
        // email and name. An email login returns that same id.
        assertEquals(listOf<Any?>(id, 1, "anna@example.com", "Anna Upgraded", 5),
                listOf(me.user_id, me.login_type, me.email, me.display_name, me.total_user_points))
        assertEquals(id, API.loginEmail(OSUser().apply { email = "anna@example.com"; password = "anna-pass" }).blockingFirst().body()!!.user_id)
    }
}

/** A user who started as anonymous on Landing, now on Main. */
internal fun anonymous(): AppRun {
    // The run starts fresh, with no stored login, so launch shows Landing. until waits for Main
    // after the anonymous sign-in.
    val run = freshRun()
    (run.launch() as LandingActivity).ui.anonymousButton.performClick()
    run.until { run.top is MainActivity }
    return run
}

/** The Profile tab, tapped on Main's bottom bar. */
internal fun AppRun.profileTab(): ProfileFragment {
    val main = top as MainActivity
    // Setting currentItem selects the tab. settle lets the fragment attach before it is looked up
    // by tag.
    main.bottomNav.currentItem = 4
    settle()
    return main.supportFragmentManager.findFragmentByTag("profile") as ProfileFragment
}
