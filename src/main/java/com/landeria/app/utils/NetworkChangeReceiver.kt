package com.landeria.app.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import cafe.adriel.kbus.KBus
import com.landeria.app.misc.OSGlobal
import com.landeria.app.model.NetworkReconnected

/**
 * Keeps OSGlobal.isNetworkingAvailable up to date and posts NetworkReconnected, with the network
 * type, when the device comes back online.
 */
class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        val available = info?.isConnected == true
        val wasAvailable = OSGlobal.isNetworkingAvailable
        OSGlobal.isNetworkingAvailable = available
        if (available && !wasAvailable) KBus.post(NetworkReconnected(info!!.type))
    }
}
