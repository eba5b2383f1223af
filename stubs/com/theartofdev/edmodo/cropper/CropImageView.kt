// Stand-in for the image cropper's view (com.theartofdev.edmodo.cropper.CropImageView): shows the crop, with guide lines.
package com.theartofdev.edmodo.cropper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.widget.ImageView

class CropImageView(context: Context) : ImageView(context) {
    /**
     * The library's Guidelines also has OFF and ON_TOUCH, and it draws guides inside a crop window
     * rather than over the whole image.
     */
    enum class Guidelines { ON }

    var guidelines: Guidelines? = null
    private val paint = Paint().apply {
        color = Color.WHITE
        strokeWidth = resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val image = drawable ?: return
        if (guidelines != Guidelines.ON) return
        val r = RectF(0f, 0f, image.intrinsicWidth.toFloat(), image.intrinsicHeight.toFloat())
        imageMatrix.mapRect(r)
        r.offset(paddingLeft.toFloat(), paddingTop.toFloat())
        for (i in 1..2) {
            val x = r.left + r.width() * i / 3
            val y = r.top + r.height() * i / 3
            canvas.drawLine(x, r.top, x, r.bottom, paint)
            canvas.drawLine(r.left, y, r.right, y, paint)
        }
    }
}
