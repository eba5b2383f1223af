package com.landeria.app.landing

import com.landeria.app.AppRun
import com.landeria.app.base.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: launch and initialise. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun freshInstallLandsOnLanding() {
        val run = AppRun()
        assertEquals(LandingActivity::class.java, run.launch().javaClass)
        assertTrue(run.texts().contains("Sign up with email"))
    }

    @Test fun storedLoginGoesToMain() {
        val run = AppRun().signedIn()
        assertEquals(MainActivity::class.java, run.launch().javaClass)
    }
}
