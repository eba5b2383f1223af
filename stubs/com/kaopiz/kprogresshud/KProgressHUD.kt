// Stand-in for KProgressHUD (com.kaopiz.kprogresshud): a dialog with a spinner over the dimmed screen.
package com.kaopiz.kprogresshud

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar

class KProgressHUD private constructor(context: Context) {
    enum class Style { SPIN_INDETERMINATE }

    private val spinner = ProgressBar(context)
    private val dialog = Dialog(context).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(spinner)
        setCancelable(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    private val spin = ObjectAnimator.ofFloat(spinner, "rotation", 0f, 360f).apply {
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        duration = 1000
    }

    val isShowing get() = dialog.isShowing

    fun setStyle(style: Style) = apply { spinner.isIndeterminate = style == Style.SPIN_INDETERMINATE }

    fun setAnimationSpeed(speed: Int) = apply { spin.duration = 1000L / speed.coerceAtLeast(1) }

    fun setDimAmount(amount: Float) = apply {
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setDimAmount(amount)
    }

    fun show() = apply {
        dialog.show()
        spin.start()
    }

    fun dismiss() {
        spin.cancel()
        if (dialog.isShowing) dialog.dismiss()
    }

    companion object {
        fun create(context: Context) = KProgressHUD(context)
    }
}
