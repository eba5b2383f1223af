/*
 * Short helpers for strings, colours, drawables, logging, activity launches and display metrics.
 * Helpers without a Context argument read from MainApplication's application context.
 */
package com.landeria.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import com.landeria.app.base.MainApplication

fun s(@StringRes id: Int): String = MainApplication.applicationContext().getString(id)

/**
 * Without this JVM name, the extension would compile to the same static s(Context, int) as the
 * nullable-context s below. The names viewS, colorOf and logThis avoid the same clashes with
 * s(View, int), c(int) and log(String).
 */
@JvmName("contextS")
fun Context.s(@StringRes id: Int): String = getString(id)

@JvmName("viewS")
fun View.s(@StringRes id: Int): String = context.s(id)

/**
 * A null context falls back to the application context.
 */
fun s(context: Context?, @StringRes id: Int): String = (context ?: MainApplication.applicationContext()).s(id)

fun s(view: View, @StringRes id: Int): String = view.s(id)

fun c(@ColorRes id: Int): Int = ContextCompat.getColor(MainApplication.applicationContext(), id)

@JvmName("colorOf")
fun Int.c(): Int = c(this)

fun d(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(MainApplication.applicationContext(), id)

fun log(message: String?) {
    Log.d("log", "$message")
}

@JvmName("logThis")
fun String.log() = log(this)

/**
 * Runs block only when both values are non-null.
 */
inline fun <A, B, R> lets(a: A?, b: B?, block: (A, B) -> R): R? = if (a != null && b != null) block(a, b) else null

/**
 * T is reified so that its class can build the Intent. init runs on the Intent before the start,
 * for example to add extras.
 */
inline fun <reified T : Activity> Context.launchActivity(init: Intent.() -> Unit = {}) {
    startActivity(Intent(this, T::class.java).apply(init))
}

/**
 * Height in dp of the on-screen navigation bar, 0 on a device without one.
 */
val Activity.softPadHeightDP: Int
    get() {
        val metrics = DisplayMetrics()
        val realMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        windowManager.defaultDisplay.getRealMetrics(realMetrics)
        // The result is the real height minus the usable height, in dp: 1920 real and 1794 usable
        // pixels at density 3.0 give 42.
        return ((realMetrics.heightPixels - metrics.heightPixels) / metrics.density).toInt()
    }
