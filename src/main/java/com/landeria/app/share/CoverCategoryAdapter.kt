/*
 * Shows a list of OSCategory entries as cards, each with a cover image and a centred title, and
 * reports taps as a stream of categories. onCreateViewHolder builds each card's view tree in code
 * with Anko, and onBindViewHolder passes the item at each position to the ViewHolder. There, the
 * ViewHolder fills the title, loads the photo through Glide and sets the click handler. The
 * ViewHolder finds its views by ids the adapter generates once, which is why it is an inner class
 * sharing that state.
 */
package com.landeria.app.share

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.landeria.app.R
import com.landeria.app.model.OSCategory
import com.landeria.app.utils.GlideApp
import com.landeria.app.utils.bryantMedium
import com.landeria.app.utils.c

import io.reactivex.subjects.BehaviorSubject

import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.sdk25.coroutines.onClick

class CoverCategoryAdapter(val context: Context, private var items: List<OSCategory>) : RecyclerView.Adapter<CoverCategoryAdapter.ViewHolder>() {
    /**
     * Both ids are made once per adapter, so every card built in onCreateViewHolder carries the
     * same pair and bindItem can look them up in any recycled row.
     */
    val imageViewId = View.generateViewId()
    val titleViewId = View.generateViewId()

    /**
     * A BehaviorSubject replays the last tapped category to each new subscriber, so a late
     * subscriber still receives the most recent tap.
     */
    val onClickItem: BehaviorSubject<OSCategory> = BehaviorSubject.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(context.UI {
            verticalLayout {
                backgroundColor = Color.WHITE

                imageView {
                    id = imageViewId
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }.lparams {
                    width = matchParent
                    height = dip(96)
                }

                textView {
                    id = titleViewId
                    typeface = bryantMedium
                    textSize = 13.4f
                    letterSpacing = 0.04f
                    textColor = c(R.color.black_26)
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    gravity = Gravity.CENTER
                }.lparams {
                    width = matchParent
                    height = dip(48)
                }
            }
        }.view, context)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(items[position])
    }

    override fun getItemCount(): Int = items.count()

    inner class ViewHolder(var view: View, val context: Context) : RecyclerView.ViewHolder(view) {
        fun bindItem(item: OSCategory) {
            val coverImage = view.findViewById<ImageView>(imageViewId)
            val title = view.findViewById<TextView>(titleViewId)

            title.text = item.name

            // The load uses the holder's context with a cross-fade, so a recycled card fades from
            // the old image to the new one.
            with(GlideApp.with(context)) {
                load(item.photo_url)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(coverImage)
            }

            // The listener is set again on each bind, so a recycled card reports the item it now
            // shows rather than the one bound before.
            view.onClick {
                onClickItem.onNext(item)
            }
        }
    }
}
