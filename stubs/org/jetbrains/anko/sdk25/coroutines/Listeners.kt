// Stand-in for Anko (org.jetbrains.anko.sdk25.coroutines): listener helpers; the handler runs directly on the UI thread.
package org.jetbrains.anko.sdk25.coroutines

import android.view.View
import android.widget.Adapter
import android.widget.AdapterView

fun View.onClick(handler: (v: View?) -> Unit) = setOnClickListener { handler(it) }

fun View.onFocusChange(handler: (v: View, hasFocus: Boolean) -> Unit) =
        setOnFocusChangeListener { v, hasFocus -> handler(v, hasFocus) }

fun AdapterView<out Adapter>.onItemClick(handler: (p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) -> Unit) =
        setOnItemClickListener { p0, p1, p2, p3 -> handler(p0, p1, p2, p3) }
