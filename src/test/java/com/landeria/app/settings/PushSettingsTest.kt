package com.landeria.app.settings

import android.content.Intent
import android.os.Looper
import com.google.firebase.iid.FirebaseInstanceId
import com.landeria.app.AppRun
import com.landeria.app.misc.OSUserManager
import com.landeria.app.whileServerDown
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/**
 * J37's push switch on a device that holds a push token. The host has no Google Play services to register with, so the
 * token is put where the Firebase library keeps the one it got at an earlier registration (its own store).
 */
@RunWith(RobolectricTestRunner::class)
class PushSettingsTest {
    @Test fun theSwitchReadsAndWritesTheDeviceSettingAndRevertsOnFailure() {
        OSUserManager.saveUserLanguage("en")
        val run = AppRun().signedIn()
        FirebaseInstanceId.getInstance()
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", 0).edit()
                .putString("|T|000000000000|*", "device-1").commit()
        assertEquals("device-1", FirebaseInstanceId.getInstance().token)

        fun switch() = run.item("Push notifications").switch
        fun reopen(): Boolean {
            if (run.top is SettingsActivity) { run.top.finish(); run.settle() }
            run.top.startActivity(Intent(run.top, SettingsActivity::class.java))
            run.settle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)) // it is shown 100 ms after the setting came
            return switch().isChecked
        }

        run.openSettings()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertTrue(switch().isChecked) // a device the server has no setting for gets pushes
        switch().performClick()
        run.settle()
        assertFalse(switch().isChecked)
        assertFalse(reopen()) // the server kept "off"
        switch().performClick()
        run.settle()
        assertTrue(reopen())

        whileServerDown {
            switch().performClick()
            run.settle()
            assertTrue(switch().isChecked) // reverted
            assertTrue(reopen()) // reading fails: on
        }

        run.top.finish()
        run.settle()
        // a server that is up but answers 503: reading gives off, writing reverts
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        failing.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        failing.start()
        val server = System.getProperty("app.replacement")
        System.setProperty("app.replacement", "http://127.0.0.1:${failing.address.port}")
        try {
            assertFalse(reopen())
            switch().performClick()
            run.settle()
            assertFalse(switch().isChecked)
        } finally {
            System.setProperty("app.replacement", server)
            failing.stop(0)
        }
    }
}
