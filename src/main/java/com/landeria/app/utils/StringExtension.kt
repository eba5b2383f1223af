package com.landeria.app.utils

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.Base64
import android.view.View
import com.landeria.app.misc.OSGlobal

/**
 * Stored values are XOR-ed with OSGlobal.magic and then Base64-encoded; noMagic reverses it and
 * gives null for text that is not such an encoding.
 */
fun String.magic(): String = Base64.encodeToString(xorMagic(toByteArray()), Base64.NO_WRAP)

fun String.noMagic(): String? = try {
    String(xorMagic(Base64.decode(this, Base64.NO_WRAP)))
} catch (e: IllegalArgumentException) {
    null
}

private fun xorMagic(bytes: ByteArray): ByteArray {
    val key = OSGlobal.magic.toByteArray()
    return ByteArray(bytes.size) { (bytes[it].toInt() xor key[it % key.size].toInt()).toByte() }
}

private val emailRegex = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+")

fun String.isValidEmail(): Boolean = emailRegex.matches(this)

fun String.isValidPassword(): Boolean = length >= 8

/**
 * Retail barcodes: EAN-8, UPC-A, EAN-13 and GTIN-14, digits only.
 */
fun String.isValidBarcode(): Boolean = length in listOf(8, 12, 13, 14) && all { it in '0'..'9' }

/**
 * Every occurrence of keyword, ignoring case, is set in bold.
 */
fun String.makeSelectionOfTextBold(keyword: String): CharSequence {
    val text = SpannableString(this)
    if (keyword.isEmpty()) return text
    var start = indexOf(keyword, ignoreCase = true)
    while (start >= 0) {
        text.setSpan(StyleSpan(Typeface.BOLD), start, start + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        start = indexOf(keyword, start + keyword.length, ignoreCase = true)
    }
    return text
}

/**
 * Makes the first occurrence of part clickable. A missing part makes setSpan throw.
 */
fun SpannableString.withClickableSpan(part: String, onClickListener: () -> Unit): SpannableString {
    val start = indexOf(part)
    setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) = onClickListener()
    }, start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return this
}

/**
 * One item a line, numbered from 1: "1. a\n2. b".
 */
fun List<String>.concatWithNumberList(): String = mapIndexed { i, item -> "${i + 1}. $item" }.joinToString("\n")
