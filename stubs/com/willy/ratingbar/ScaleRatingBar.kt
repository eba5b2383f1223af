// Stand-in for ScaleRatingBar (com.willy.ratingbar): a row of star drawables showing a rating in steps, set by a tap unless it is an indicator.
package com.willy.ratingbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import kotlin.math.ceil

class ScaleRatingBar(context: Context) : View(context) {
    private var emptyDrawable: Drawable? = null
    private var filledDrawable: Drawable? = null
    private var indicator = false
    private var listener: ((ScaleRatingBar, Float) -> Unit)? = null

    var numStars = 5
        @JvmName("numStars") set(value) {
            field = value
            requestLayout()
        }
    /** Space on each side of a star, in pixels. */
    var starPadding = 0
        @JvmName("starPadding") set(value) {
            field = value
            requestLayout()
        }
    var stepSize = 1f
        @JvmName("stepSize") set
    /** Whether tapping the current rating again clears it to 0. */
    var isClearRatingEnabled = true
        @JvmName("clearRatingEnabled") set
    /**
     * The library clamps a rating it is given so it never exceeds numStars. This setter stores any
     * value, though onDraw still fills at most numStars stars.
     */
    var rating = 0f
        set(value) {
            val changed = value != field
            field = value
            invalidate()
            if (changed) listener?.invoke(this, value)
        }

    fun setNumStars(count: Int) { numStars = count }

    fun setStarPadding(padding: Int) { starPadding = padding }

    fun setStepSize(step: Float) { stepSize = step }

    fun setClearRatingEnabled(enabled: Boolean) { isClearRatingEnabled = enabled }

    fun setIsIndicator(isIndicator: Boolean) { indicator = isIndicator }

    fun setEmptyDrawableRes(resId: Int) {
        emptyDrawable = context.getDrawable(resId)
        requestLayout()
    }

    fun setFilledDrawableRes(resId: Int) {
        filledDrawable = context.getDrawable(resId)
        requestLayout()
    }

    fun setOnRatingChangeListener(listener: (ScaleRatingBar, Float) -> Unit) {
        this.listener = listener
    }

    private fun starWidth() = maxOf(emptyDrawable?.intrinsicWidth ?: 0, filledDrawable?.intrinsicWidth ?: 0)

    private fun starHeight() = maxOf(emptyDrawable?.intrinsicHeight ?: 0, filledDrawable?.intrinsicHeight ?: 0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize(paddingLeft + paddingRight + numStars * (starWidth() + 2 * starPadding), widthMeasureSpec),
                resolveSize(paddingTop + paddingBottom + starHeight(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val w = starWidth()
        val top = (height - starHeight()) / 2
        for (i in 0 until numStars) {
            val left = paddingLeft + i * (w + 2 * starPadding) + starPadding
            emptyDrawable?.apply { setBounds(left, top, left + w, top + starHeight()); draw(canvas) }
            val fill = (rating - i).coerceIn(0f, 1f)
            if (fill > 0f) filledDrawable?.apply {
                setBounds(left, top, left + w, top + starHeight())
                canvas.save()
                canvas.clipRect(left.toFloat(), top.toFloat(), left + w * fill, (top + starHeight()).toFloat())
                draw(canvas)
                canvas.restore()
            }
        }
    }

    /**
     * Only ACTION_UP sets the rating here, with no dragging and no scale animation. The library
     * also follows finger moves when scrollable and animates the stars as they change.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (indicator || !isEnabled) return false
        if (event.action == MotionEvent.ACTION_UP) {
            val slot = (starWidth() + 2 * starPadding).coerceAtLeast(1)
            val stars = (event.x - paddingLeft) / slot
            val tapped = (ceil(stars / stepSize) * stepSize).coerceIn(stepSize, numStars.toFloat())
            rating = if (tapped == rating && isClearRatingEnabled) 0f else tapped
            performClick()
        }
        return true
    }
}
