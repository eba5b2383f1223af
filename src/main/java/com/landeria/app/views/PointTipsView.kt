/*
 * A RelativeLayout holding a single styled TextView, whose text callers set through pointTextView.
 */
package com.landeria.app.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.RelativeLayout
import android.widget.TextView

import com.landeria.app.R
import com.landeria.app.utils.c
import com.landeria.app.utils.semiBold

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

/**
 * The bubble under the tier bar that shows the user's points.
 */
class PointTipsView(context: Context) : RelativeLayout(context) {

    /**
     * createDelegate makes the textView builder add the new view to this layout as its child.
     */
    val pointTextView: TextView = AnkoContext.createDelegate(this).textView {
        typeface = semiBold
        textSize = 11.5f
        textColor = Color.WHITE
        background = GradientDrawable().apply {
            setColor(c(R.color.soft_blue))
            // The 10 dp corner radius, together with the small padding, gives a rounded label.
            cornerRadius = dip(10).toFloat()
        }
        setPadding(dip(8), dip(2), dip(8), dip(2))
    }
}
