/*
 * Shows a list of items as tappable card rows, each with a one-line bold title and a
 * right-pointing arrow image, and publishes the tapped item through onClickItem. Each row's layout
 * is built in code with Anko when the RecyclerView asks for a new holder. Binding finds the title
 * through an id held by the adapter and shared by every row. It fills in the title from the item's
 * model type, then sets the row's click listener.
 */
package com.landeria.app.share

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.landeria.app.R
import com.landeria.app.model.HealthConditionDefinition
import com.landeria.app.model.IngredientDefinition
import com.landeria.app.utils.bold
import com.landeria.app.utils.c
import io.reactivex.subjects.BehaviorSubject
import org.jetbrains.anko.AnkoContextImpl
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.sdk25.coroutines.onClick

class ResultRowAdapter<T>(val context: Context, var items: List<T>) : RecyclerView.Adapter<ResultRowAdapter<T>.ViewHolder>() {

    /**
     * Generated once per adapter and given to each row's title, so bindItem can look the title up
     * in any holder by this single id.
     */
    val titleViewId = View.generateViewId()

    /**
     * A BehaviorSubject sends a new subscriber the most recently tapped item right away, then
     * every later tap.
     */
    val onClickItem: BehaviorSubject<T> = BehaviorSubject.create<T>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
            AnkoContextImpl(context, context, false).apply {
                relativeLayout {

                    // Each card is 56dp tall and spans the row width minus 20dp on each side, with
                    // 5dp above and below.
                    ankoView({ CardView(it) }, theme = 0) {

                        relativeLayout {

                            textView {
                                id = titleViewId
                                typeface = bold
                                textSize = 16f
                                textColor = c(R.color.black_26)
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            }.lparams {
                                centerVertically()
                                horizontalMargin = dip(26)
                            }

                            imageView(R.drawable.btn_black_medium_right)
                                    .lparams {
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

            }.view, this@ResultRowAdapter.context)

    /**
     * Indexes items directly, so position must stay below the size that getItemCount reports.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bindItem(items[position])

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(var view: View, val context: Context) : RecyclerView.ViewHolder(view) {

        fun bindItem(item: T) {
            val titleTextView = view.findViewById<TextView>(titleViewId)

            // Only these two model types set the title; for any other T the title is left as is.
            when (item) {

                is HealthConditionDefinition ->
                    titleTextView.text = item.health_condition_definition

                is IngredientDefinition ->
                    titleTextView.text = item.ingredient_name
            }

            // The listener is replaced on every bind, so a recycled row emits the item it shows
            // now, not the one it first held.
            view.onClick { onClickItem.onNext(item) }
        }
    }
}
