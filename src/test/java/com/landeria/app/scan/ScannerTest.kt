/*
 * Robolectric tests drive the Scan tab on a fake back camera and feed barcodes straight into the
 * processor the scanner set on its detector, then check where the app goes and what the scanner
 * keeps. Each test starts from scanner(), which grants permissions unless asked not to, signs in,
 * launches and opens tab 2. Barcode mode has to be switched on before a detection is looked up,
 * and a detection made in the starting mode leads nowhere.
 */
package com.landeria.app.scan

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.provider.Settings
import com.landeria.app.base.MainActivity
import com.landeria.app.product.create.ProductCreateActivity
import com.landeria.app.product.detail.ProductDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** J34: barcode scan. */
@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    /**
     * A code the server knows ends on product details, and one it doesn't know ends on the create
     * form with the barcode already filled in. settleUntil keeps settling until the product name
     * shows, because the answer to the lookup comes later.
     */
    @Test fun knownBarcodeOpensDetailsUnknownOpensCreate() {
        val (run, scanner) = scanner()
        scanner.ui.switchToBarcodeButton.performClick()
        scanner.detect("4890000000011")
        run.settleUntil { run.texts().contains("Gentle Daily Shampoo") }
        assertTrue(run.top is ProductDetailsActivity)

        run.top.onBackPressed()
        // Back from details returns to the same scanner instance, so the second detection goes to
        // the same processor and mode.
        assertSame(scanner, run.settle())
        scanner.detect("4890000000998")
        val create = run.settleUntil { run.top is ProductCreateActivity } as ProductCreateActivity
        assertEquals("4890000000998", create.ui.barCodeField.text)
    }

    /**
     * In barcode mode, a frame with two codes, a 7-character code, a code with a letter and an
     * empty frame are all passed over, so nothing opens and lastScannedCode stays null. A single
     * 8-digit code is the first one kept.
     */
    @Test fun onlyOneValidBarcodeInBarcodeModeIsLookedUp() {
        val (run, scanner) = scanner()
        scanner.detect("4890000000011") // OCR mode
        scanner.ui.switchToBarcodeButton.performClick()
        scanner.detect("4890000000011", "4890000000028")
        scanner.detect("4890000")
        scanner.detect("48900000000A1")
        scanner.detect()
        assertSame(scanner, run.settle())
        assertNull(scanner.lastScannedCode)
        scanner.detect("48900000")
        assertEquals("48900000", scanner.lastScannedCode)
    }

    /**
     * flash() reads the live camera's flash mode through the scanner's own getCamera. The last
     * flash tap leaves the torch on before the switch to OCR, so the final check shows that
     * changing mode turns it off.
     */
    @Test fun flashTurnsTheTorchOnAndOffAndModeSwitchTurnsItOff() {
        val (run, scanner) = scanner()
        fun flash() = scanner.getCamera(scanner.cameraSource!!)!!.parameters.flashMode
        scanner.ui.switchToBarcodeButton.performClick()
        assertEquals("off", flash())
        scanner.ui.flashButton.performClick()
        assertEquals("torch", flash())
        scanner.ui.flashButton.performClick()
        assertEquals("off", flash())
        scanner.ui.flashButton.performClick()
        scanner.ui.switchToOCRButton.performClick()
        run.settle()
        assertEquals("off", flash())
    }

    /**
     * With permissions withheld, the scanner asks for camera and storage together. Answering both
     * as denied brings up a dialog whose positive button sends this app's system details page out
     * as an external intent, while Main stays on top.
     */
    @Test fun deniedCameraLeadsToAppSettings() {
        val (run, scanner) = scanner(granted = false)
        val asked = shadowOf(scanner).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(run.settle() is MainActivity)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, run.external.last().action)
        assertEquals("package:com.landeria.app", run.external.last().dataString)
    }
}
