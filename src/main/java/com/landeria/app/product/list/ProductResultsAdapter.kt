/*
 * Shows a list of OSProduct values as cards in a RecyclerView, with each card's view tree built in
 * code with Anko, and reports taps through Rx subjects. onCreateViewHolder builds the same card
 * for every row and tags its views with ids generated once per adapter. The inner ViewHolder finds
 * its views by those same ids, so a holder works only with the adapter that created it.
 * onBindViewHolder passes each item to bindItem, which sets the rating colour and the image, then
 * the layout for an owned or a not-owned product, and finally links the row tap to onClickItem.
 */
package com.landeria.app.product.list

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.landeria.app.R
import com.landeria.app.misc.OSGlobal
import com.landeria.app.model.OSProduct
import com.landeria.app.utils.*
import com.landeria.app.views.OSPopUpWindow

import group.infotech.drawable.dsl.solidColor

import io.reactivex.subjects.PublishSubject

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import org.jetbrains.anko.*
import org.jetbrains.anko.sdk25.coroutines.*

class ProductResultsAdapter(
        val context: Context,
        var items: List<OSProduct>
)
    : RecyclerView.Adapter<ProductResultsAdapter.ViewHolder>() {

    // Taps are pushed to these subjects as they happen, so subscribers see only events emitted
    // after they subscribe. onClickItem fires on a row tap, onClickImage on the image of an owned
    // product, and onClickedRatingBox on a tap inside the popup opened from the rating badge.
    var onClickItem = PublishSubject.create<OSProduct>()
    var onClickEdit = PublishSubject.create<OSProduct>()
    var onClickImage = PublishSubject.create<OSProduct>()
    var onClickedRatingBox = PublishSubject.create<OSProduct>()

    // These ids are generated once per adapter instance and shared by every row it inflates.
    // ViewHolder finds its views by them, so the layout and the holder must come from the same
    // adapter.
    val titleViewResId = View.generateViewId()
    val descriptionResId = View.generateViewId()
    val timeTextViewResId = View.generateViewId()
    val ratingResId = View.generateViewId()
    val imageViewResId = View.generateViewId()
    val arrowResId = View.generateViewId()
    val dateResId = View.generateViewId()
    val editResId = View.generateViewId()
    val calendarResId = View.generateViewId()
    val expireBannerResId = View.generateViewId()

    // Every viewType gets the same card. The banner, edit and calendar views start gone and are
    // shown or hidden later in bindItem, depending on the item.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductResultsAdapter.ViewHolder {
        return ViewHolder(context.UI {
            relativeLayout {
                layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
                this.cardView {

                    relativeLayout {

                        // Image column, 77dp wide with 18dp margins, holding the 96dp-tall product
                        // shot with the expired banner laid over its bottom centre.
                        relativeLayout {
                            this.imageView {
                                id = imageViewResId
                            }.lparams(width = matchParent, height = dip(96))

                            relativeLayout {
                                this.id = expireBannerResId
                                gone()
                                // Red rounded background for the expired label, using the warning
                                // colour.
                                this.background = GradientDrawable().apply {
                                    gradientType = GradientDrawable.LINEAR_GRADIENT
                                    shape = GradientDrawable.RECTANGLE
                                    solidColor = c(R.color.warning_red)
                                    cornerRadius = dip(20).toFloat()
                                }

                                linearLayout {

                                    this.imageView {
                                        setImageResource(R.drawable.icon_white_epired)
                                    }.lparams {
                                        leftMargin = dip(5)
                                        rightMargin = dip(3)
                                        topMargin = dip(1)
                                    }

                                    this.textView {
                                        typeface = semiBold
                                        textSize = 9.6f
                                        textColor = Color.WHITE
                                        setText(R.string.expired)
                                    }.lparams {
                                        rightMargin = dip(5)
                                    }

                                }.lparams {
                                    // Centers the banner content inside the banner
                                    gravity = Gravity.CENTER
                                }

                            }.lparams(width = wrapContent, height = dip(19)) {
                                centerHorizontally()
                                alignParentBottom()
                            }

                        }.lparams(width = dip(77), height = wrapContent) {
                            verticalMargin = dip(18)
                            leftMargin = dip(18)
                        }

                        // The rating badge has no position rules, so it sits at the top-left of
                        // the card content, over the corner of the image column. bindItem replaces
                        // its grey default colour for each item.
                        this.textView {
                            id = ratingResId
                            typeface = bold
                            textSize = 16f
                            textColor = Color.WHITE
                            this.backgroundColor = c(R.color.rating_grey)
                            this.textAlignment = View.TEXT_ALIGNMENT_CENTER
                            this.gravity = Gravity.CENTER
                        }.lparams(width = dip(25), height = dip(25))

                        // The text column starts 114dp from the left, which clears the image
                        // column's 18dp margin plus its 77dp width with a 19dp gap.
                        verticalLayout {

                            this.textView {
                                id = titleViewResId
                                typeface = bold
                                textSize = 16f
                                textColor = c(R.color.black_26)
                                letterSpacing = 0.02f
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            }.lparams(width = matchParent, height = wrapContent)

                            this.textView {
                                id = dateResId
                                typeface = regular
                                textSize = 13f
                                textColor = c(R.color.pinkish_grey)
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            }.lparams {
                                topMargin = dip(1)
                            }

                            this.textView {
                                id = descriptionResId
                                typeface = regular
                                textSize = 14f
                                letterSpacing = 0.02f
                                textColor = c(R.color.black_26)
                                maxLines = 3
                                ellipsize = TextUtils.TruncateAt.END
                                // Placeholder text, kept until bindItem sets the real description.
                                setText(R.string.no_description)
                            }.lparams(width = matchParent, height = wrapContent) {
                                topMargin = dip(1)
                                rightMargin = dip(20)
                            }

                            this.textView {
                                id = timeTextViewResId
                                typeface = regular
                                textSize = 13f

                                textColor = c(R.color.pinkish_grey)
                            }.lparams {
                                topMargin = dip(2)
                            }

                        }.lparams(width = matchParent, height = wrapContent) {
                            leftMargin = dip(114)
                            topMargin = dip(18)
                            rightMargin = dip(15)
                        }

                        // Arrow at the right edge, centred vertically. It is shown only for
                        // products that are not owned.
                        this.imageView {
                            id = arrowResId

                            setImageResource(R.drawable.btn_black_medium_right)
                        }.lparams {
                            this.alignParentRight()
                            this.centerVertically()
                            this.rightMargin = dip(18)
                        }

                        // The edit icon starts hidden at the top-right corner, and nothing in
                        // bindItem makes it visible.
                        this.imageView {
                            id = editResId
                            gone()
                            setImageResource(R.drawable.btn_edit_product_name)
                        }.lparams() {
                            this.alignParentRight()
                            this.topMargin = dip(18)
                            this.rightMargin = dip(18)
                        }

                                // The calendar icon starts hidden at the bottom-right corner. The
                                // owned branch of bindItem shows it and chooses its image.
                                relativeLayout {
                                    this.imageView {
                                        id = calendarResId
                                        gone()
                                        setImageResource(R.drawable.icon_expire_soon)
                                    }.lparams {
                                        width = dip(24)
                                        rightMargin = dip(13.4f)
                                        bottomMargin = dip(13.1f)
                                    }
                                }.lparams {
                                    alignParentRight()
                                    alignParentBottom()
                                }


                    }

                }.lparams(width = matchParent, height = wrapContent) {
                    // Margins around the card inside the full-width row.
                    horizontalMargin = dip(19)
                    verticalMargin = dip(10)
                }
            }

        }.view, context)
    }

    // Binds the data, then registers the row tap again. The listener reads items[position] at tap
    // time, not at bind time.
    override fun onBindViewHolder(holder: ProductResultsAdapter.ViewHolder, position: Int) {
        holder.bindItem(items[position])
        holder.itemView?.onClick { onClickItem.onNext(items[position]) }
    }

    override fun getItemCount(): Int {
        return items.size
    }


    // Caches the card's views once per holder, so binding does not repeat the id lookups.
    inner class ViewHolder(var view: View, val context: Context)
        : RecyclerView.ViewHolder(view) {

        private var titleView: TextView
        private var descriptionView: TextView
        private var timeTextView: TextView
        private var ratingTextView: TextView
        private var imageView: ImageView
        private var arrow: ImageView
        private var edit: ImageView
        private var calendar: ImageView
        private var date: TextView
        private var expiredBanner: ViewGroup

        /**
         * These lookups succeed only because the view came from this adapter's onCreateViewHolder,
         * which used the same generated ids.
         */
        init {
            titleView = view.findViewById(titleViewResId)
            descriptionView = view.findViewById(descriptionResId)
            timeTextView = view.findViewById(timeTextViewResId)
            ratingTextView = view.findViewById(ratingResId)
            imageView = view.findViewById(imageViewResId)
            arrow = view.findViewById(arrowResId)
            edit = view.findViewById(editResId)
            calendar = view.findViewById(calendarResId)
            date = view.findViewById(dateResId)
            expiredBanner = view.findViewById(expireBannerResId)

        }

        /**
         * Any view whose state differs between owned and not-owned products is set in both
         * branches. A recycled holder keeps whatever the previous item left, so skipping one would
         * show stale state.
         */
        fun bindItem(item: OSProduct) {
            titleView.text = item.product_name

            ratingTextView.text = item.ratingFormatted()

            // "?" marks an item with no rating and turns the badge grey. Any other text is parsed
            // as an integer and coloured by range: "6" falls in 5..7 and turns orange, and values
            // outside 0..10 fall back to grey.
            if (item.ratingFormatted() != "?" ) {

                val rating = item.ratingFormatted().toInt();
                ratingTextView.backgroundColor =

                        // Green
                        if ( rating in 0..1 ) {
                            c(R.color.rating_green)

                        // Blue
                        } else if (rating in 2..4) {
                            c(R.color.rating_blue)

                        // Orange
                        } else if (rating in 5..7) {
                            c(R.color.rating_orange)

                        // Red
                        } else if ( rating in 8..10 ) {
                            c(R.color.rating_red)

                        } else {
                            c(R.color.rating_grey)
                        }

            } else {
                ratingTextView.backgroundColor = c(R.color.rating_grey)
            }

            // A null or empty photo URL shows the bundled default shot. The non-null assertion in
            // the else branch relies on this check.
            if ( item.front_photo_url.isNullOrEmpty() ) {
                imageView.setImageDrawable(d(R.drawable.product_shot_default))
            } else {
                imageView.loadImage(item.front_photo_url!!)
            }

            // Each tap creates a new rating popup anchored to the badge. A tap on the popup's
            // content emits the bound item on onClickedRatingBox.
            ratingTextView.onClick {
                val pop = OSPopUpWindow(view.context, OSPopUpWindow.PopUpWindowsType.RATING)
                pop.showOnAnchor(ratingTextView, 2, 3, -view.context.dip(13), 0)
                pop.contentView.onClick {
                    onClickedRatingBox.onNext(item)
                }
            }

            // A non-null owned_info means the product is owned. This branch shows the owner's
            // comment, dates and expiry state instead of the catalogue description.
            if (item.owned_info != null) {

                // A null or empty comment shows a grey placeholder. Otherwise the comment is shown
                // in the dark colour, which also resets any grey left by an earlier bind.
                val isBlank = item.owned_info.comment.let { it == null || it.isEmpty() }
                when (isBlank) {
                    true -> {
                        descriptionView.textColor = c(R.color.pinkish_grey)
                        descriptionView.text = descriptionView.s(R.string.
                                description_no_owned_item_description)
                    }
                    false -> {
                        descriptionView.textColor = c(R.color.black_26)
                        descriptionView.text = item.owned_info.comment
                    }
                }

                arrow.gone()

                // The banner and the calendar icon never show together: an expired product shows
                // the banner and hides the icon.
                expiredBanner.show = item.owned_info.expired == true

                // The icon is made visible first, so a non-expired item shows it again even if a
                // recycled row had hidden it.
                calendar.visible()

                if ( item.owned_info.expired == true ) {
                    calendar.gone()

                } else {

                    // The icon depends on the days remaining: 1 to 30 gets icon_expire_soon and
                    // more than 30 gets expire_soon. For example, 12 days picks the first and 45
                    // picks the second.
                    when ( item.owned_info.days_left ) {
                        in 1..30 -> {
                            calendar.setImageResource(R.drawable.icon_expire_soon)
                        }
                    }

                    if ( item.owned_info.days_left > 30 ) {
                        calendar.setImageResource(R.drawable.expire_soon)
                    }

                }

                timeTextView.gone()

                date.visible()

                // Collects whichever of the purchase and expiry times exist. Both are stored in
                // seconds and multiplied by 1000 for Calendar. Two dates give "purchase - expiry",
                // one gives a single date, and none leaves the text empty.
                val dates = ArrayList<String>()
                item.owned_info.purchase_time?.let { purchaseDate ->
                    val cal = Calendar.getInstance()
                    cal.setTimeInMillis(purchaseDate * 1000)
                    dates.add(cal.time.formatted(OSGlobal.globalDateFormat()))
                }

                item.owned_info.expiry_time?.let { expiryDate ->
                    val cal = Calendar.getInstance()
                    cal.setTimeInMillis(expiryDate * 1000)
                    dates.add(cal.time.formatted(OSGlobal.globalDateFormat()))

                }

                date.text = dates.joinToString(" - ")

                // The tap handler checks days_left again. At 30 or fewer it shows the days left
                // until expiry; above 30 it shows how long the product has been owned.
                calendar.onClick {

                    if ( item.owned_info.days_left <= 30 ) {

                        // The expiry timestamp becomes a yyyy-MM-dd string, which is parsed back
                        // as UTC midnight and compared with startOfDay of now. The millisecond
                        // difference is divided by 86,400,000 per day, so 259,200,000 ms gives 3.
                        item.owned_info.expiry_time?.let { expiryTime ->
                            val unformattedDate = toFormmattedDate(expiryTime.toInt(), "yyyy-MM-dd")

                            val sdf = SimpleDateFormat("yyyy-MM-dd")
                            sdf.timeZone = TimeZone.getTimeZone("UTC")
                            val date = sdf.parse(unformattedDate)

                            val daysLeft = (date.time - startOfDay(Date().time)) / (1000 * 60 * 60 * 24)

                            val pop = OSPopUpWindow(view.context, OSPopUpWindow.PopUpWindowsType.EXPIRING, OSPopUpWindow.PopUpWindowsAlignment.RIGHT)
                            // Puts the computed count in place of {days} in the localized
                            // template.
                            pop.textView.text = pop.textView.s(R.string.expire_in_days).replace("{days}", daysLeft.toString().replace(".0", ""))

                            pop.showOnAnchor(calendar, 2, 4, view.context.dip(15), 0)
                        }

                    } else {

                        // The purchase day itself counts as a day owned: a difference of
                        // 172,800,000 ms, which is 2 days, is shown as 3.
                        item.owned_info.purchase_time?.let { purchaseTime ->
                            val unformattedDate = toFormmattedDate(purchaseTime.toInt(), "yyyy-MM-dd")

                            val sdf = SimpleDateFormat("yyyy-MM-dd")
                            sdf.timeZone = TimeZone.getTimeZone("UTC")
                            val date = sdf.parse(unformattedDate)

                            val daysOwned = (startOfDay(Date().time) - date.time) / (1000 * 60 * 60 * 24) + 1

                            val pop = OSPopUpWindow(view.context, OSPopUpWindow.PopUpWindowsType.OWNED, OSPopUpWindow.PopUpWindowsAlignment.RIGHT)

                            pop.textView.text = pop.textView.s(R.string.owned_for_days).replace("{days}", daysOwned.toString().replace(".0", ""))

                            pop.showOnAnchor(calendar, 2, 4, view.context.dip(15), 0)

                        }
                    }

                }

                // Image taps are reported only for owned products. The other branch clears this
                // listener.
                imageView.onClick { onClickImage.onNext(item) }

            } else {

                // Else if product is not owned yet
                // Binding all the ralated views to the product

                (titleView.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = titleView.context.dip(0)

                // Shows the catalogue description, or the no-description text when it is null or
                // empty.
                descriptionView.text = when (item.description.isNullOrEmpty()) {
                    true -> descriptionView.s(R.string.no_description)
                    false -> item.description
                }

                descriptionView.textColor = c(R.color.black_26)
                // Removes any image listener left from an owned product this holder showed before,
                // so a recycled row does not emit onClickImage.
                imageView.setOnClickListener(null)
                imageView.isClickable = false
                // Hides the views used only for owned products and restores the arrow and the time
                // line that the owned branch hides.
                expiredBanner.gone()
                arrow.visible()

                edit.gone()

                calendar.gone()

                timeTextView.visible()

                date.gone()

            }

        }

    }

}
