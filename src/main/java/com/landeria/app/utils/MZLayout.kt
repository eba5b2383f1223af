package com.landeria.app.utils

import kotlin.math.roundToInt

object MZLayout {
    /**
     * Pixels for a length of the 360-wide design, scaled to the screen's width.
     */
    fun dp(value: Int): Int = (value * getScreenWidthInPx().toFloat() / designSize.width).roundToInt()
}

enum class MarginPosition { LEFT, RIGHT, TOP, BOTTOM }

enum class OSRatingType { Breathe, Ingest, Contact, Environment }
