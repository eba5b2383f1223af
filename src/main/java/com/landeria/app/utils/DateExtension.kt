package com.landeria.app.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@JvmName("dateFormatted")
fun Date.formatted(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(this)

fun formatted(date: Date?, pattern: String): String? = date?.formatted(pattern)

/**
 * The receiver is a time in epoch seconds.
 */
@JvmName("secondsToFormmattedDate")
fun Int.toFormmattedDate(pattern: String): String = Date(toLong() * 1000).formatted(pattern)

fun toFormmattedDate(seconds: Int, pattern: String): String = seconds.toFormmattedDate(pattern)

/**
 * Midnight, local time, of the day that millis falls on.
 */
fun startOfDay(millis: Long): Long = Calendar.getInstance().apply {
    timeInMillis = millis
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis
