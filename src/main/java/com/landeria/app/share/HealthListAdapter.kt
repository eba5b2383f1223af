/*
 * Renders a list of FieldDefinition rows under sticky letter headers. Each row is built with Anko
 * as a relative layout holding the definition text and a selection circle whose drawable follows
 * the item's selected flag. Tapping the circle pushes that item into onClickItem. The adapter
 * never changes selected itself, so the circle only changes when the row is rebuilt. Headers group
 * rows by the first character of definition.
 */
package com.landeria.app.share

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.landeria.app.R
import com.landeria.app.model.FieldDefinition
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.regular
import com.landeria.app.utils.semiBold

import io.reactivex.subjects.PublishSubject

import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter

class HealthListAdapter(var items: List<FieldDefinition>) : BaseAdapter(), StickyListHeadersAdapter {


    /**
     * Emits the tapped item on each circle click; a PublishSubject delivers only to subscribers
     * present at click time.
     */
    var onClickItem = PublishSubject.create<FieldDefinition>()

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    /**
     * Builds a new row on every call without reusing convertView; the click handler captures
     * position and looks the item up when tapped.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return parent!!.context.relativeLayout {
            lparams(wrapContent, wrapContent)
            minimumHeight = dip(44)

            textView {
                typeface = regular
                textSize = 14f
                textColor = c(R.color.black_26)
                letterSpacing = 0.05f
                tag = 1
                text = items[position].definition
            }.lparams {
                horizontalPadding = dip(19)
                rightMargin = dip(35)
                centerVertically()
            }

            imageView {

                val selected = items[position].selected
                setImageDrawable(if (selected) d(R.drawable.btn_selection_circle_active) else d(R.drawable.btn_selection_circle_inactive))
                tag = 2
                isClickable = true
                isFocusable = false
                isFocusableInTouchMode = false
                onClick {
                    onClickItem.onNext(items[position])
                }
            }.lparams(dip(24), dip(24)) {
                padding = dip(10)
                alignParentRight()
                centerVertically()
                rightMargin = dip(10)
                Log.d("debug", items[position].definition)
            }
        }
    }

    override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return parent!!.context.relativeLayout {
            backgroundColor = c(R.color.pale_grey)

            textView {
                typeface = semiBold
                textSize = 13f
                isAllCaps = true
                // Shows only the first character, and isAllCaps upper-cases it, so "apple" gets
                // the header "A".
                text = items[position].definition.take(1)
            }.lparams(wrapContent, wrapContent) {
                leftMargin = dip(19)
                centerVertically()
            }

            lparams(matchParent, dip(25))
        }
    }

    /**
     * Uses the first character's code as the header id, so rows sharing a first character share a
     * header: "Apple" gives 65 but "apple" gives 97, splitting the groups though both display "A".
     * definition must be non-empty or subSequence throws.
     */
    override fun getHeaderId(position: Int): Long = items[position].definition.subSequence(0, 1)[0].toLong()

    override fun getItemId(position: Int): Long = position.toLong()
}
