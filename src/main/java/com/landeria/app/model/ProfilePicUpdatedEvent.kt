/*
 * Wraps one Bitmap as an event payload and holds it by reference.
 */
package com.landeria.app.model

import android.graphics.Bitmap

data class ProfilePicUpdatedEvent(val bitmap: Bitmap)
