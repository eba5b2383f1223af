/*
 * Lists ingredients in a RecyclerView, with each row showing a risk number colored by band, two
 * optional warning icons and the ingredient name, and sends taps to a subject. onCreateViewHolder
 * builds each row with the Anko DSL and tags four child views with ids generated once per adapter,
 * and the inner ViewHolder looks those views up again on every bind. isceCategory picks which of
 * four ISCE rating fields feeds the number. It and items are mutable and are read at bind time, so
 * rows only reflect a change when they are next bound. Subscribers to onClickItem receive the
 * ingredient whose row was tapped.
 */
package com.landeria.app.share

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.landeria.app.R
import com.landeria.app.model.OSIngredient
import com.landeria.app.utils.c
import com.landeria.app.utils.bold
import com.landeria.app.utils.show

import io.reactivex.subjects.BehaviorSubject

import org.jetbrains.anko.UI
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class ProductIngredientAdapter: RecyclerView.Adapter<ProductIngredientAdapter.ViewHolder> {

    val context: Context
    var items: List<OSIngredient>
    /**
     * Only "S", "I", "C" and "E" select a rating field; any other value makes every row show "?"
     * on grey.
     */
    var isceCategory: String

    /**
     * Each adapter instance generates these four ids once, and every row it creates reuses them,
     * which is how bindItem finds the same child views in any recycled row.
     */
    val titleResId = View.generateViewId()
    val ratingResId = View.generateViewId()
    val euBanIconResId = View.generateViewId()
    val healthWarnIconResId = View.generateViewId()

    constructor(context: Context, items: List<OSIngredient>, isceCategory: String) {
        this.context = context
        this.items = items
        this.isceCategory = isceCategory
    }

    /**
     * Being a BehaviorSubject, it also replays the most recently clicked ingredient to each new
     * subscriber right after it subscribes.
     */
    val onClickItem: BehaviorSubject<OSIngredient> = BehaviorSubject.create()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The card's margins are layout params inside the outer relativeLayout, giving 20dp at
        // each side and 5dp above and below a 56dp-high card.
        val view = context.UI {
            relativeLayout() {
                ankoView({ CardView(it) }, theme = 0) {
                    relativeLayout {
                        linearLayout {
                            textView {
                                // Starts empty on grey; bindItem fills in the number and the band
                                // color for each item.
                                id = ratingResId
                                typeface = bold
                                textSize = 16f
                                textColor = Color.WHITE
                                backgroundColor = R.color.rating_grey.c()
                                textAlignment = View.TEXT_ALIGNMENT_CENTER
                                gravity = Gravity.CENTER
                            }.lparams(width = dip(25), height = dip(25))

                            imageView() {
                                id = healthWarnIconResId
                                // Both warning icons start with show false, and bindItem sets them
                                // again for every item, so a recycled row never keeps a previous
                                // item's icons.
                                show = false
                                setImageResource(R.drawable.icons_health_warning)
                            }.lparams(width = dip(25), height = dip(25)) {
                                leftMargin = dip(5)
                                gravity = Gravity.CENTER
                            }
                            imageView() {
                                id = euBanIconResId
                                show = false
                                setImageResource(R.drawable.icons_eu_banned)
                            }.lparams(width = dip(25), height = dip(25)) {
                                leftMargin = dip(5)
                                gravity = Gravity.CENTER
                            }
                            textView {
                                id = titleResId
                                typeface = bold
                                textSize = 16f
                                textColor = R.color.black_26.c()
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            }.lparams(width = wrapContent, height = wrapContent) {
                                leftMargin = dip(10)
                            }
                        }.lparams(width = matchParent, height = wrapContent) {
                            leftMargin = dip(11)
                            gravity = Gravity.CENTER
                            centerVertically()
                        }
                        imageView() {
                            setImageResource(R.drawable.btn_black_medium_right)
                        }.lparams(width = wrapContent, height = wrapContent) {
                            centerVertically()
                            alignParentRight()
                            rightMargin = dip(15)
                        }
                    }
                }.lparams(width = matchParent, height = dip(56)) {
                    horizontalMargin = dip(20)
                    verticalMargin = dip(5)
                }
            }
        }.view

        return ViewHolder(view, context)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }


    inner class ViewHolder(view: View, val context: Context) : RecyclerView.ViewHolder(view) {
        var view: View = view
        fun bindItem(item: OSIngredient) {
            // The lookups by the adapter's generated ids run on every bind instead of being stored
            // in the holder.
            val titleTextView = view.findViewById<TextView>(titleResId)
            val ratingTextView = view.findViewById<TextView>(ratingResId)
            val euBanIcon = view.findViewById<ImageView>(euBanIconResId)
            val healthWarnIcon = view.findViewById<ImageView>(healthWarnIconResId)

            //risk level interpretation for the selected category
            var rating: Any
            // The else branch is the only one here that stores a String, the "?" that the display
            // line below tests for.
            when(isceCategory){
                "S" -> {
                    rating=item.isce_swallow
                }
                "I" -> {
                    rating=item.isce_inhale
                }
                "C" -> {
                    rating=item.isce_contact
                }
                "E" -> {
                    rating=item.isce_environment
                }
                else -> rating = "?"

            }

            // A String rating becomes "?". Any other rating is printed with ".0" removed, for
            // example 3.0 prints as "3.0" and becomes "3".
            ratingTextView.text = if(rating is String) "?" else rating.toString().replace(".0","")
            if (ratingTextView.text != "?") {
                // The text must be a plain integer string at this point for toInt to succeed. For
                // example, "3" falls in 2..4 and turns the badge blue.
                val ratingInt = ratingTextView.text.toString().toInt()
                // Bands are 0–1 green, 2–4 blue, 5–7 orange and 8–11 red. Negative numbers and 12
                // or more fall through to grey.
                if(ratingInt in 0..1) ratingTextView.backgroundColor = R.color.rating_green.c()
                else if (ratingInt in 2..4)ratingTextView.backgroundColor = R.color.rating_blue.c()
                else if (ratingInt in 5..7) ratingTextView.backgroundColor = R.color.rating_orange.c()
                else if (ratingInt in 8..11) ratingTextView.backgroundColor = R.color.rating_red.c()
                else ratingTextView.backgroundColor = R.color.rating_grey.c()
            } else {
                ratingTextView.backgroundColor = R.color.rating_grey.c()
            }

            // The name is limited to one line and ends with an ellipsis, as set in
            // onCreateViewHolder.
            titleTextView.text = item.ingredient_name

            //health and eu warning visibility
            euBanIcon.show = item.banned_ingredient_alert == true
            healthWarnIcon.show = item.health_condition_alert == true


            // The listener is set again on each bind and replaces the one from the row's previous
            // item, so a recycled row emits the ingredient it currently shows.
            view.onClick {
                onClickItem.onNext(item)
            }

        }
    }


}
