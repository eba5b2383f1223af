/*
 * Anko DSL builders that create an OSNavigationBar in the parent's context, themed when theme is
 * non-zero, and add it to the parent.
 */
@file:JvmName("OSNavigationBarKt")

package com.landeria.app.views

import android.content.Context
import android.view.View
import android.view.ViewManager

import org.jetbrains.anko.internals.AnkoInternals

inline fun ViewManager.navBar(theme: Int = 0): OSNavigationBar {
  val context: Context = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme)
  return OSNavigationBar(context).apply {
    id = View.generateViewId()
    AnkoInternals.addView(this@navBar, this)
  }
}

/**
 * Runs init before the bar is added, and unlike the other overload it assigns no generated id.
 */
inline fun ViewManager.navBar(init: OSNavigationBar.() -> Unit, theme: Int = 0): OSNavigationBar {
  val context: Context = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme)
  return OSNavigationBar(context).apply {
    init()
    AnkoInternals.addView(this@navBar, this)
  }
}
