// Stand-in for Fabric (io.fabric.sdk.android): accepts its kits and starts no service.
package io.fabric.sdk.android

import android.content.Context
import com.crashlytics.android.Crashlytics

object Fabric {
    fun with(context: Context, vararg kits: Crashlytics) = this
}
