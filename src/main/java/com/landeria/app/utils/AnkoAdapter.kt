package com.landeria.app.utils

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * A ListView adapter whose rows come from viewFactory(index, items, convertView); items are read
 * from itemFactory each time.
 */
class AnkoAdapter<T>(private val itemFactory: () -> List<T>, private val viewFactory: (Int, List<T>, View?) -> View) : BaseAdapter() {

    override fun getCount() = itemFactory().size

    override fun getItem(position: Int) = itemFactory()[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?) = viewFactory(position, itemFactory(), convertView)
}
