/*
 * Extension functions for View that set visibility, forward clicks and key presses through
 * RxBinding, run YoYo show and hide animations, and widen a view's touch area. The show animations
 * only run on a view that is not VISIBLE and make it visible when the animation starts. The hide
 * animations only run on a VISIBLE view and apply the final visibility when the animation ends.
 * The touch-area helper defers its work to the main thread and installs a TouchDelegate on the
 * parent.
 */
package com.landeria.app.utils

import android.graphics.Rect
import android.view.KeyEvent
import android.view.TouchDelegate
import android.view.View
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Predicate

fun View.visible() {
    this.visibility = View.VISIBLE
}

fun View.inVisible() {
    this.visibility = View.INVISIBLE
}

fun View.gone() {
    this.visibility = View.GONE
}

fun View.keyPressed(returnCallback: (KeyEvent) -> Boolean, callback: (KeyEvent) -> Unit) {
    // The predicate decides which key events are handled, so only events for which returnCallback
    // returns true are emitted and reach callback.
    RxView.keys(this, Predicate { returnCallback(it) }).subscribe {
        callback(it)
    }
}

fun View.click(callback: (View) -> Unit) {
    // The callback always receives the receiver view, not the item emitted by the click stream.
    RxView.clicks(this).subscribe {
        callback(this)
    }
}

fun View?.fadeIn(duration: Long = 350L, delay: Long = 0L, endCallback: (() -> Unit)? = null) {
    this?.run {
        // A view that is already VISIBLE is skipped, so a repeated call does not replay the fade.
        if (this.visibility != View.VISIBLE) {
            YoYo.with(Techniques.FadeIn).duration(duration).delay(delay)
                .onStart {
                    // Visibility switches only when the animation starts, after any delay, so the
                    // view stays hidden while it waits.
                    visible()
                }
                .onEnd {
                    endCallback?.invoke()
                }
                .playOn(this@fadeIn)
        }
    }
}

fun View.fadeOut(duration: Long = 350L, delay: Long = 0L, endVisibility: Int = View.GONE, endCallback: (() -> Unit)? = null) {
    // Only a VISIBLE view is animated. The default endVisibility of GONE frees the layout space,
    // while INVISIBLE keeps it.
    if (this.visibility != View.GONE && this.visibility != View.INVISIBLE) {
        YoYo.with(Techniques.FadeOut).duration(duration).delay(delay)
            .onEnd {
                // Visibility changes only after the fade finishes, so the view stays laid out and
                // visible during the animation.
                visibility = endVisibility
                endCallback?.invoke()
            }
            .playOn(this)
    }
}

fun View?.slideInDown(duration: Long = 350L, delay: Long = 0L, endCallback: (() -> Unit)? = null) {
    this?.run {
        // This uses the same visibility guard as fadeIn, so a visible view is not slid in again.
        if (this.visibility != View.VISIBLE) {
            YoYo.with(Techniques.SlideInDown).duration(duration).delay(delay)
                .onStart {
                    visible()
                }
                .onEnd {
                    endCallback?.invoke()
                }
                .playOn(this@slideInDown)
        }
    }
}

fun View.slideOutUp(duration: Long = 350L, delay: Long = 0L, endVisibility: Int = View.GONE, endCallback: (() -> Unit)? = null) {
    if (this.visibility != View.GONE && this.visibility != View.INVISIBLE) {
        YoYo.with(Techniques.SlideOutUp).duration(duration).delay(delay)
            .onEnd {
                // This applies the same end-of-animation visibility rule as fadeOut.
                visibility = endVisibility
                endCallback?.invoke()
            }.playOn(this)
    }
}

// Enlarges the view's hit area by extraSpace on every side through a TouchDelegate on its parent
fun View?.changeTouchableArea(extraSpace: Int) {
    // Returns without doing anything when the receiver is null or its parent is not a View.
    val parentView = this?.parent as? View ?: return
    // Delivery goes through the main-thread scheduler, so the hit rect is read in a later
    // main-looper message rather than inline.
    Observable.just(parentView)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(AndroidSchedulers.mainThread())
        .subscribe {
            val rect = Rect()
            this?.getHitRect(rect)
            // With a hit rect of (10,10)-(50,50) and extraSpace 8, the delegate area becomes
            // (2,2)-(58,58).
            rect.top -= extraSpace
            rect.bottom += extraSpace
            rect.left -= extraSpace
            rect.right += extraSpace
            // A parent holds a single TouchDelegate, so calling this on another child of the same
            // parent replaces the earlier enlargement.
            it.setTouchDelegate(TouchDelegate(rect, this))
        }
}
