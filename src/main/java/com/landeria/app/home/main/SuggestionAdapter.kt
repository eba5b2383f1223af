/*
 * Shows search suggestions as a RecyclerView list of one-line rows, each built in code with Anko,
 * and reports taps on a row through a subject. onCreateViewHolder builds a row whose title view
 * carries an id shared by the whole adapter; bindItem later finds that view by the id, fills it
 * from the item's type, passes it through makeSelectionOfTextBold with the current keyword, and
 * wires the click.
 */
package com.landeria.app.home.main

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.landeria.app.R
import com.landeria.app.model.HealthConditionDefinition
import com.landeria.app.model.IngredientDefinition
import com.landeria.app.model.OSProduct
import com.landeria.app.utils.regular
import com.landeria.app.utils.c
import com.landeria.app.utils.makeSelectionOfTextBold

import io.reactivex.subjects.BehaviorSubject

import org.jetbrains.anko.UI
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class SuggestionAdapter<T>(val context: Context, var items: List<T>, var keyword: String) : RecyclerView.Adapter<SuggestionAdapter<T>.ViewHolder>() {
    companion object {
        /**
         * Row height in dp, converted with dip when the row's layout params are set.
         */
        const val SUGGESTION_ITEM_HEIGHT = 44
    }

    /**
     * Generated once per adapter, so every row built by onCreateViewHolder and every lookup in
     * bindItem agree on the same id.
     */
    val titleViewId = View.generateViewId()
    /**
     * A BehaviorSubject also replays the last tapped item to anyone who subscribes later.
     */
    val onClickItem: BehaviorSubject<T> = BehaviorSubject.create<T>()

    inner class ViewHolder(var view: View, val context: Context) : RecyclerView.ViewHolder(view) {

        fun bindItem(item: T) {
            val titleTextView = this.view.findViewById<TextView>(titleViewId)

            // Items of any other type leave the text unchanged.
            when (item) {
                is OSProduct -> titleTextView.text = item.product_name
                is IngredientDefinition -> titleTextView.text = item.ingredient_name
                is HealthConditionDefinition -> titleTextView.text = item.health_condition_definition
            }

            titleTextView.text = titleTextView.text.toString().makeSelectionOfTextBold(keyword)

            // The listener is set again on each bind, so a recycled row emits its current item
            // rather than the one it showed before.
            this.view.onClick { _ ->
                onClickItem.onNext(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(context.UI {
            relativeLayout {
                textView() {
                    id = titleViewId
                    typeface = regular
                    textSize = 15.4f
                    letterSpacing = 0.05f
                    textColor = c(R.color.black_26)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }.lparams(width = wrapContent) {
                    horizontalMargin = dip(19)
                    centerVertically()
                }

                // A 1 dp divider pinned to the bottom edge of each row.
                view {
                    backgroundColor = c(R.color.pale_grey)
                }.lparams(width = matchParent, height = dip(1)) {
                    alignParentBottom()
                }

                layoutParams = RelativeLayout.LayoutParams(matchParent, dip(SUGGESTION_ITEM_HEIGHT))
            }
        }.view, context)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(items[position])
    }

    override fun getItemCount(): Int = items.size
}
