// Stand-in for the drawable DSL (group.infotech.drawable.dsl): GradientDrawable fill colour, corner radii and stroke values.
package group.infotech.drawable.dsl

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

var GradientDrawable.solidColor: Int
    get() = color?.defaultColor ?: Color.TRANSPARENT
    set(value) = setColor(value)

class Corners(val topLeft: Float, val topRight: Float = topLeft, val bottomRight: Float = topLeft, val bottomLeft: Float = topLeft)

class Stroke {
    var width = 0
    var color = Color.TRANSPARENT
    var dashWidth = 0f
    var dashGap = 0f
}
