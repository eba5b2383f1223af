// Stand-in for Anko (org.jetbrains.anko): layout builders whose lparams give each child its parent's LayoutParams, plus RelativeLayout rules and margins.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import org.jetbrains.anko.custom.ankoView

open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: RelativeLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = RelativeLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class _FrameLayout(ctx: Context) : FrameLayout(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class _ScrollView(ctx: Context) : ScrollView(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

inline fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit = {}): RelativeLayout = ankoView({ _RelativeLayout(it) }, 0, init)
inline fun Context.relativeLayout(init: _RelativeLayout.() -> Unit = {}): RelativeLayout = ankoView({ _RelativeLayout(it) }, 0, init)
inline fun Activity.relativeLayout(init: _RelativeLayout.() -> Unit = {}): RelativeLayout = ankoView({ _RelativeLayout(it) }, 0, init)

inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout = ankoView({ _LinearLayout(it) }, 0, init)

inline fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout =
        ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, 0, init)
inline fun Activity.verticalLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout =
        ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, 0, init)

inline fun ViewManager.frameLayout(init: _FrameLayout.() -> Unit = {}): FrameLayout = ankoView({ _FrameLayout(it) }, 0, init)

inline fun ViewManager.scrollView(init: _ScrollView.() -> Unit = {}): ScrollView = ankoView({ _ScrollView(it) }, 0, init)

private fun idOf(view: View): Int = view.id.also { if (it == View.NO_ID) throw AnkoException("Id is not set for $view") }

fun RelativeLayout.LayoutParams.above(view: View) = addRule(RelativeLayout.ABOVE, idOf(view))
fun RelativeLayout.LayoutParams.below(view: View) = addRule(RelativeLayout.BELOW, idOf(view))
fun RelativeLayout.LayoutParams.topOf(view: View) = addRule(RelativeLayout.ABOVE, idOf(view))
fun RelativeLayout.LayoutParams.bottomOf(view: View) = addRule(RelativeLayout.BELOW, idOf(view))
fun RelativeLayout.LayoutParams.leftOf(view: View) = addRule(RelativeLayout.LEFT_OF, idOf(view))
fun RelativeLayout.LayoutParams.rightOf(view: View) = addRule(RelativeLayout.RIGHT_OF, idOf(view))
fun RelativeLayout.LayoutParams.alignTop(view: View) = addRule(RelativeLayout.ALIGN_TOP, idOf(view))
fun RelativeLayout.LayoutParams.alignBottom(view: View) = addRule(RelativeLayout.ALIGN_BOTTOM, idOf(view))
fun RelativeLayout.LayoutParams.alignLeft(view: View) = addRule(RelativeLayout.ALIGN_LEFT, idOf(view))
fun RelativeLayout.LayoutParams.alignRight(view: View) = addRule(RelativeLayout.ALIGN_RIGHT, idOf(view))
fun RelativeLayout.LayoutParams.sameTop(view: View) = addRule(RelativeLayout.ALIGN_TOP, idOf(view))
fun RelativeLayout.LayoutParams.sameBottom(view: View) = addRule(RelativeLayout.ALIGN_BOTTOM, idOf(view))
fun RelativeLayout.LayoutParams.sameLeft(view: View) = addRule(RelativeLayout.ALIGN_LEFT, idOf(view))
fun RelativeLayout.LayoutParams.sameRight(view: View) = addRule(RelativeLayout.ALIGN_RIGHT, idOf(view))
fun RelativeLayout.LayoutParams.alignParentBottom() = addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
fun RelativeLayout.LayoutParams.alignParentLeft() = addRule(RelativeLayout.ALIGN_PARENT_LEFT)
fun RelativeLayout.LayoutParams.alignParentRight() = addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
fun RelativeLayout.LayoutParams.centerHorizontally() = addRule(RelativeLayout.CENTER_HORIZONTAL)
fun RelativeLayout.LayoutParams.centerVertically() = addRule(RelativeLayout.CENTER_VERTICAL)
fun RelativeLayout.LayoutParams.centerInParent() = addRule(RelativeLayout.CENTER_IN_PARENT)
