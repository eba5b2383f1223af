// Stand-in for Anko (org.jetbrains.anko.support.v4): NestedScrollView and ViewPager builders.
package org.jetbrains.anko.support.v4

import android.content.Context
import android.support.v4.view.ViewPager
import android.support.v4.widget.NestedScrollView
import android.view.View
import android.view.ViewManager
import android.widget.FrameLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.wrapContent

open class _NestedScrollView(ctx: Context) : NestedScrollView(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

inline fun ViewManager.nestedScrollView(init: _NestedScrollView.() -> Unit = {}): NestedScrollView = ankoView({ _NestedScrollView(it) }, 0, init)

inline fun ViewManager.viewPager(init: ViewPager.() -> Unit = {}): ViewPager = ankoView({ ViewPager(it) }, 0, init)
