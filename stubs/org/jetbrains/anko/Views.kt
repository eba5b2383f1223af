// Stand-in for Anko (org.jetbrains.anko): plain view builders and the write-only view, text, image and margin properties.
package org.jetbrains.anko

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.view(init: View.() -> Unit = {}): View = ankoView({ View(it) }, 0, init)
inline fun ViewManager.textView(init: TextView.() -> Unit = {}): TextView = ankoView({ TextView(it) }, 0, init)
/**
 * Sets the text before init runs, so any text that init assigns replaces the argument. Anko runs
 * init first and sets the text afterwards, so there the argument wins.
 */
inline fun ViewManager.textView(text: CharSequence?, init: TextView.() -> Unit = {}): TextView =
        ankoView({ TextView(it) }, 0) { setText(text); init() }
/**
 * The resource text is also set before init here, whereas Anko sets it after init.
 */
inline fun ViewManager.textView(text: Int, init: TextView.() -> Unit = {}): TextView =
        ankoView({ TextView(it) }, 0) { setText(text); init() }
inline fun ViewManager.imageView(init: ImageView.() -> Unit = {}): ImageView = ankoView({ ImageView(it) }, 0, init)
/**
 * The image resource is set before init, so an image that init sets replaces it. Anko calls init
 * first and then setImageResource, so there the argument wins.
 */
inline fun ViewManager.imageView(imageResource: Int, init: ImageView.() -> Unit = {}): ImageView =
        ankoView({ ImageView(it) }, 0) { setImageResource(imageResource); init() }
inline fun ViewManager.imageButton(init: ImageButton.() -> Unit = {}): ImageButton = ankoView({ ImageButton(it) }, 0, init)
inline fun ViewManager.button(init: Button.() -> Unit = {}): Button = ankoView({ Button(it) }, 0, init)
inline fun ViewManager.editText(init: EditText.() -> Unit = {}): EditText = ankoView({ EditText(it) }, 0, init)
inline fun ViewManager.listView(init: ListView.() -> Unit = {}): ListView = ankoView({ ListView(it) }, 0, init)
inline fun ViewManager.progressBar(init: ProgressBar.() -> Unit = {}): ProgressBar = ankoView({ ProgressBar(it) }, 0, init)
inline fun ViewManager.horizontalProgressBar(init: ProgressBar.() -> Unit = {}): ProgressBar =
        ankoView({ ProgressBar(it, null, android.R.attr.progressBarStyleHorizontal) }, 0, init)
inline fun ViewManager.surfaceView(init: SurfaceView.() -> Unit = {}): SurfaceView = ankoView({ SurfaceView(it) }, 0, init)
inline fun ViewManager.switch(init: Switch.() -> Unit = {}): Switch = ankoView({ Switch(it) }, 0, init)
inline fun ViewManager.webView(init: WebView.() -> Unit = {}): WebView = ankoView({ WebView(it) }, 0, init)

/** Inflates [layoutId] as a child of this parent. */
@Suppress("UNCHECKED_CAST")
inline fun <T : View> ViewManager.include(layoutId: Int, init: T.() -> Unit = {}): T =
        ankoView({ LayoutInflater.from(it).inflate(layoutId, null) as T }, 0, init)

private fun noGetter(): Nothing = throw AnkoException("Property does not have a getter")

var View.backgroundColor: Int
    get() = noGetter()
    set(v) = setBackgroundColor(v)
var View.backgroundDrawable: Drawable?
    get() = background
    set(v) { background = v }
var View.backgroundResource: Int
    get() = noGetter()
    set(v) = setBackgroundResource(v)

fun View.setBackgroundColorResource(colorId: Int) = setBackgroundColor(context.getColor(colorId))

var View.padding: Int
    get() = noGetter()
    set(v) = setPadding(v, v, v, v)
var View.horizontalPadding: Int
    get() = noGetter()
    set(v) = setPadding(v, paddingTop, v, paddingBottom)
var View.leftPadding: Int
    get() = paddingLeft
    set(v) = setPadding(v, paddingTop, paddingRight, paddingBottom)
var View.rightPadding: Int
    get() = paddingRight
    set(v) = setPadding(paddingLeft, paddingTop, v, paddingBottom)
var View.topPadding: Int
    get() = paddingTop
    set(v) = setPadding(paddingLeft, v, paddingRight, paddingBottom)
var View.bottomPadding: Int
    get() = paddingBottom
    set(v) = setPadding(paddingLeft, paddingTop, paddingRight, v)

var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)
var TextView.textColorResource: Int
    get() = noGetter()
    set(v) = setTextColor(context.getColor(v))
var TextView.hintTextColor: Int
    get() = currentHintTextColor
    set(v) = setHintTextColor(v)
var TextView.linkTextColor: Int
    get() = noGetter()
    set(v) = setLinkTextColor(v)
var TextView.textResource: Int
    get() = noGetter()
    set(v) = setText(v)
var TextView.lines: Int
    get() = noGetter()
    set(v) = setLines(v)
var TextView.allCaps: Boolean
    get() = isAllCaps
    set(v) = setAllCaps(v)
var TextView.singleLine: Boolean
    get() = noGetter()
    set(v) = setSingleLine(v)

var ImageView.imageResource: Int
    get() = noGetter()
    set(v) = setImageResource(v)
var ImageView.imageBitmap: Bitmap?
    get() = noGetter()
    set(v) = setImageBitmap(v)

var ViewGroup.MarginLayoutParams.margin: Int
    get() = noGetter()
    set(v) = setMargins(v, v, v, v)
var ViewGroup.MarginLayoutParams.horizontalMargin: Int
    get() = noGetter()
    set(v) { leftMargin = v; rightMargin = v }
var ViewGroup.MarginLayoutParams.verticalMargin: Int
    get() = noGetter()
    set(v) { topMargin = v; bottomMargin = v }
