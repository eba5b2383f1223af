// Stand-in for PageIndicatorView (com.rd): one dot per page, the selected page's dot drawn solid.
package com.rd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.view.View

class PageIndicatorView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private var radius = 3 * density
    private var spacing = 8 * density
    private var count = 0
    private var selection = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    /** Dot radius in dp. */
    fun setRadius(radiusDp: Int) {
        radius = radiusDp * density
        requestLayout()
    }

    /** Space between dots in dp. */
    fun setPadding(paddingDp: Int) {
        spacing = paddingDp * density
        requestLayout()
    }

    fun setCount(count: Int) {
        this.count = count
        requestLayout()
        invalidate()
    }

    fun setSelection(position: Int) {
        selection = position
        invalidate()
    }

    fun setViewPager(pager: ViewPager) {
        setCount(pager.adapter?.count ?: 0)
        setSelection(pager.currentItem)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = setSelection(position)
        })
    }

    private fun dotsWidth() = if (count > 0) count * 2 * radius + (count - 1) * spacing else 0f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize((dotsWidth() + paddingLeft + paddingRight).toInt(), widthMeasureSpec),
                resolveSize((2 * radius + paddingTop + paddingBottom).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val left = (width - dotsWidth()) / 2 + radius
        for (i in 0 until count) {
            paint.alpha = if (i == selection) 255 else 100
            canvas.drawCircle(left + i * (2 * radius + spacing), height / 2f, radius, paint)
        }
    }
}
