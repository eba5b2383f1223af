/*
 * Wraps a possibly null Android Activity in an immutable value holder.
 */
package com.landeria.app.model

import android.app.Activity

data class ActivityStopped(
    val activity: Activity?
)
