/*
 * Adapts a Kotlin lambda to CameraSource.ShutterCallback, invoking it on every onShutter.
 */
package com.landeria.app.scan

import com.landeria.app.utils.CameraSource

internal class ShutterCallbackAdapter(private val function: () -> Unit) : CameraSource.ShutterCallback {

    override fun onShutter() {
        function.invoke()
    }
}
