/*
 * Shows a list of product reviews, each as a reviewer photo, a read-only star bar, a "by user on
 * date" line and the comment text, with a thin divider below. Rows are built in code with Anko,
 * and child views are tagged with view IDs generated once per adapter so that ViewHolder.bindItem
 * can find them again on every bind. bindItem fills the row from one OSRating and pushes that
 * rating into onClickItem when the row is tapped, so screens observe taps through that subject
 * rather than through a listener passed in.
 */
package com.landeria.app.product.detail.tab_review

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.landeria.app.R
import com.landeria.app.misc.OSGlobal
import com.landeria.app.model.OSRating
import com.landeria.app.utils.GlideApp
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.regular
import com.landeria.app.utils.s
import com.landeria.app.utils.toFormmattedDate
import com.willy.ratingbar.ScaleRatingBar
import io.reactivex.subjects.BehaviorSubject
import org.jetbrains.anko.AnkoContextImpl
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class ProductReviewsAdapter(val context: Context,
                            var items: List<OSRating>) : RecyclerView.Adapter<ProductReviewsAdapter.ViewHolder>() {
    /**
     * Generated once per adapter instance, so every row built here shares these same IDs and
     * bindItem can look children up by them.
     */
    val imageResId = View.generateViewId()
    val rateBarResId = View.generateViewId()
    val reviewerResId = View.generateViewId()
    val messageResId = View.generateViewId()
    /**
     * A BehaviorSubject also hands the most recently tapped review to anyone who subscribes later,
     * not only to subscribers present at the tap.
     */
    val onClickItem: BehaviorSubject<OSRating> = BehaviorSubject.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductReviewsAdapter.ViewHolder {
        // AnkoContextImpl with setContentView false only builds the view tree, and .view returns
        // its root; the row is not attached to parent here.
        val view = AnkoContextImpl(context, context, false).apply {
            verticalLayout {
               relativeLayout {
                   val image = imageView(R.drawable.btn_normal_report) {
                       id = imageResId
                   }.lparams(width = dip(52), height = dip(52))

                   verticalLayout {
                       // The bar is display-only: clicks, enabling and clearing are all turned
                       // off, and stepSize 1 keeps it on whole stars out of 5.
                       ankoView({ ScaleRatingBar(it) }, theme = 0) {
                           id = rateBarResId

                           numStars = 5
                           starPadding = dip(1)
                           stepSize = 1.0f
                           isClickable = false
                           isEnabled = false
                           setIsIndicator(true)
                           isClearRatingEnabled = false
                           setEmptyDrawableRes(R.drawable.icon_star_border_small)
                           setFilledDrawableRes(R.drawable.icon_star_solid_small)
                       }
                       textView {
                           id = reviewerResId
                           typeface = regular
                           textSize = 12f

                           textColor = c(R.color.black_26)
                       }.lparams {
                           topMargin = dip(5)
                       }
                       textView {
                           id = messageResId
                           typeface = regular
                           textSize = 14f

                           textColor = c(R.color.black_26)
                       }.lparams(matchParent, wrapContent) {
                           topMargin = dip(5)
                           bottomMargin = dip(8)
                       }
                   }.lparams {
                       width = matchParent
                       rightOf(image)
                       leftMargin = dip(10)
                       rightMargin = dip(40)
                       alignParentRight()
                   }
               }.lparams {
                    topMargin = dip(24)
               }

                // A 1dp grey line under each review acts as the separator between rows.
                view {
                    backgroundColor = c(R.color.inactive_grey)
                }.lparams {
                    height = dip(1)
                }
           }
        }.view

        return ViewHolder(view, context)
    }

    override fun onBindViewHolder(holder: ProductReviewsAdapter.ViewHolder, position: Int) {
        holder.bindItem(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }


    /**
     * Views are looked up by ID on each bind rather than cached, because the IDs come from the
     * enclosing adapter instance.
     */
    inner class ViewHolder(var view: View, val context: Context) : RecyclerView.ViewHolder(view) {
        fun bindItem(item: OSRating) {
            val image = view.findViewById<ImageView>(imageResId)
            val reviewer = view.findViewById<TextView>(reviewerResId)
            val message = view.findViewById<TextView>(messageResId)
            val rateBar = view.findViewById<ScaleRatingBar>(rateBarResId)

            // The template's {username} and {Date} placeholders are replaced independently; for
            // example, with display_name "jo" and a null created_time, only {username} becomes
            // "jo" and the {Date} placeholder text stays in the line.
            var str = s(view, R.string.by_user_on_date)
            str = item.display_name?.let {
                str.replace("{username}", it)
            } ?: str
            str = item.created_time?.let {
                str.replace("{Date}", it.toFormmattedDate(OSGlobal.globalDateFormat()))
            } ?: str
            reviewer.text = str

            message.text = item.comment
            rateBar.rating = item.rating.toFloat()

            // Null and empty photo values both take the fallback branch.
            if (!item.user_photo.isNullOrEmpty()) {
                GlideApp.with(context)
                        .load(item.user_photo)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(image)
            } else {
                // Clearing cancels any load still pending for this recycled ImageView, so an
                // earlier row's photo cannot arrive after the default picture is set.
                GlideApp.with(context).clear(image)
                image.setImageDrawable(d(R.drawable.btn_edit_profile_pic_active))
            }

            // Each bind replaces the row's click listener, so a recycled view always emits the
            // review it currently shows.
            view.onClick { onClickItem.onNext(item) }
        }
    }
}
