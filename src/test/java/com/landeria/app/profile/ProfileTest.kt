/*
 * Checks the Profile tab for a regular signed-in user and for an anonymous one. The first test
 * reads the header, points, tier styling and profile fields. It then taps four buttons in turn,
 * checks which activity each starts, and returns to the main activity after each. The second test
 * registers an anonymous user with a referrer through API.signUp on a fresh server and signs in
 * with its generated credentials. It then checks the fallback labels and the create-account path.
 */
package com.landeria.app.profile

import android.view.View
import com.landeria.app.api.API
import com.landeria.app.base.MainActivity
import com.landeria.app.model.OSUser
import com.landeria.app.product.backTo
import com.landeria.app.product.day
import com.landeria.app.product.freshRun
import com.landeria.app.product.freshServer
import com.landeria.app.product.tab
import com.landeria.app.product.texts
import com.landeria.app.profile.contributionHistory.ContributionHistoryActivity
import com.landeria.app.settings.SettingsActivity
import com.landeria.app.share.BrowserActivity
import com.landeria.app.signup.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J23 the Profile tab. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Test fun profileShowsTheUserAndOpensItsScreens() {
        val run = freshRun()
        run.launch()
        // Tab index 4 is the Profile tab.
        val ui = (run.tab(4) as ProfileFragment).ui
        assertEquals("Tester", ui.userNameTextView.text.toString())
        assertEquals("Member since ${day(1680000000)}", ui.memberSinceTextView.text.toString())
        assertEquals(listOf(View.TEXT_ALIGNMENT_CENTER, View.TEXT_ALIGNMENT_CENTER), listOf(ui.userNameTextView.textAlignment, ui.memberSinceTextView.textAlignment))
        // The seeded user has 20 points, shown with the PT suffix.
        assertEquals("20 PT", ui.pointTips.pointTextView.text.toString())
        assertEquals(0.5f, ui.risingStarTextView.alpha) // 20 points: still an advocate
        // each tier's label is wider than its icon and is drawn whole
        assertFalse(listOf(ui.advocateWrapper, ui.risingStarWrapper, ui.guruWrapper, ui.mentorWrapper).any { it.clipChildren })
        assertEquals(listOf("Female", "18-30"), listOf(ui.genderTextView.text.toString(), ui.ageGroupTextView.text.toString()))
        assertEquals(listOf("Eczema"), texts(ui.contentFlowLayout))
        // A regular account sees no create-account button.
        assertTrue(!ui.createAccountButton.isShown)
        // Pairs each button with the activity it should start; backTo after each tap means every
        // check begins from the main screen.
        for ((button, screen) in listOf(ui.leftBarButton to SettingsActivity::class.java, ui.rightBarButtonView to SignUpActivity::class.java,
                ui.historyButton to ContributionHistoryActivity::class.java, ui.pointTips to BrowserActivity::class.java)) {
            button.performClick()
            assertEquals(screen, run.settle().javaClass)
            run.backTo(MainActivity::class.java)
        }
    }

    @Test fun anAnonymousUserIsOfferedAnAccount() {
        val run = freshServer()
        // createAnonymousUser supplies the email and password used below to sign the run in; the
        // referrer is set before sign-up so the profile can show it.
        val guest = OSUser.createAnonymousUser().apply { referrer = "tester@example.com" }
        API.signUp(guest).blockingFirst()
        run.signedIn(guest.email!!, guest.password!!).launch()
        val ui = (run.tab(4) as ProfileFragment).ui
        assertEquals("Anonymous", ui.userNameTextView.text.toString())
        assertEquals("Unspecified", ui.genderTextView.text.toString())
        assertEquals("tester@example.com", ui.referredByTextView.text.toString())
        assertTrue(ui.createAccountButton.isShown)
        ui.createAccountButton.performClick()
        // The screen opened receives anonymous_signup true; the false default makes a missing
        // extra fail the check.
        assertTrue(run.settle().intent.getBooleanExtra("anonymous_signup", false))
    }
}
