/*
 * Shows search results as single-line cards in a RecyclerView and reports taps through an Rx
 * subject. onCreateViewHolder builds each card with Anko and gives its title TextView the
 * adapter-wide titleViewId. bindItem later finds the title by that id, fills it according to the
 * item's type and attaches a click handler that emits the item on onClickItem. An item of any type
 * other than the two handled leaves the title text as the view last had it.
 */
package com.landeria.app.home.main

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

import org.jetbrains.anko.UI
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class SearchResultAdapter<T>(
  val context: Context,
  var items: List<T>
) : RecyclerView.Adapter<SearchResultAdapter<T>.ViewHolder>() {

  /**
   * Generated once per adapter, so every card's title shares this id and bindItem can find it in
   * any recycled view.
   */
  val titleViewId = View.generateViewId()

  /**
   * Emits each tapped item, and replays the latest one to anyone who subscribes after the tap.
   */
  val onClickItem: BehaviorSubject<T> = BehaviorSubject.create<T>()

  override fun getItemCount(): Int = items.size

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int
  ): ViewHolder {
    val view = context.UI {
      relativeLayout {
        ankoView(::CardView, theme = 0) {
          relativeLayout {
            textView {
              id = titleViewId
              typeface = bold
              textSize = 16f
              textColor = c(R.color.black_26)
              // One line ending in an ellipsis keeps long names inside the fixed 56dp card.
              maxLines = 1
              ellipsize = TextUtils.TruncateAt.END
            }.lparams(wrapContent, wrapContent) {
              centerVertically()
              horizontalMargin = dip(26)
            }
            imageView {
              imageResource = R.drawable.btn_black_medium_right
            }.lparams(wrapContent, wrapContent) {
              centerVertically()
              alignParentRight()
              rightMargin = dip(15)
            }
          }
        }.lparams(matchParent, dip(56)) {
          // The card fills the width minus 20dp on each side, with 5dp above and below, spacing
          // cards 10dp apart.
          horizontalMargin = dip(20)
          verticalMargin = dip(5)
        }
      }
    }.view

    return ViewHolder(view, context)
  }

  override fun onBindViewHolder(
    holder: ViewHolder,
    position: Int
  ) {
    holder.bindItem(items[position])
  }

  inner class ViewHolder(
    var view: View,
    val context: Context
  ) : RecyclerView.ViewHolder(view) {

    fun bindItem(item: T) {
      val titleTextView = view.findViewById<TextView>(titleViewId)

      when (item) {
        is HealthConditionDefinition -> titleTextView.text = item.health_condition_definition
        is IngredientDefinition -> titleTextView.text = item.ingredient_name
      }

      // Each bind replaces the view's click handler, so a recycled card emits only its current
      // item.
      view.onClick {
        onClickItem.onNext(item)
      }
    }

  }

}
