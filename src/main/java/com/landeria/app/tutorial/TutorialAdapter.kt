/*
 * Supplies the tutorial pages as full-size images and picks the image set from the user's language
 * at bind time. Each view holder wraps a frame that holds one image view, found through an id
 * shared by the whole adapter. Each tap on an image pushes that page's position into itemOnClick
 * for the activity to act on.
 */
package com.landeria.app.tutorial

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.landeria.app.R
import com.landeria.app.misc.OSUserManager
import com.landeria.app.utils.click
import io.reactivex.subjects.PublishSubject
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent

class TutorialAdapter : RecyclerView.Adapter<TutorialAdapter.TutorialViewHolder>() {

    /**
     * All three arrays are indexed by the same position, but getItemCount uses only the English
     * size, so each language array needs at least that many entries.
     */
    private val enTutorial = arrayOf(R.drawable.tutorial_en_1, R.drawable.tutorial_en_2, R.drawable.tutorial_en_3, R.drawable.tutorial_en_4, R.drawable.tutorial_en_5, R.drawable.tutorial_en_6, R.drawable.tutorial_en_7, R.drawable.tutorial_en_8)
    private val tcTutorial = arrayOf(R.drawable.tutorial_tc_1, R.drawable.tutorial_tc_2, R.drawable.tutorial_tc_3, R.drawable.tutorial_tc_4, R.drawable.tutorial_tc_5, R.drawable.tutorial_tc_6, R.drawable.tutorial_tc_7, R.drawable.tutorial_tc_8)
    private val scTutorial = arrayOf(R.drawable.tutorial_sc_1, R.drawable.tutorial_sc_2, R.drawable.tutorial_sc_3, R.drawable.tutorial_sc_4, R.drawable.tutorial_sc_5, R.drawable.tutorial_sc_6, R.drawable.tutorial_sc_7, R.drawable.tutorial_sc_8)

    inner class TutorialViewHolder : RecyclerView.ViewHolder {

        constructor(itemView: View) : super(itemView)

        fun onBind(position: Int) {
            val tutorial: Array<Int>
            val userLanguage = OSUserManager.getUserLanguage()
            // The language is read on every bind. Any value other than the two Chinese codes shows
            // the English images.
            when (userLanguage) {
                "zh-TW" -> tutorial = tcTutorial
                "zh-CN" -> tutorial = scTutorial
                else -> tutorial = enTutorial
            }

            // The lookup uses the id set in onCreateViewHolder; if no view has that id, the bind
            // does nothing.
            itemView.findViewById<ImageView>(imageViewResId)?.let {
                it.setImageResource(tutorial[position])
                // The handler is set again on every bind, so a recycled holder reports the
                // position it was last bound to.
                it.click {
                    itemOnClick.onNext(position)
                }
            }
        }
    }

    /**
     * This id is generated once per adapter, so every holder built by this adapter finds its image
     * under the same id.
     */
    private val imageViewResId = View.generateViewId()
    /**
     * A PublishSubject keeps no past values, so a subscriber receives only clicks made after it
     * subscribes.
     */
    val itemOnClick: PublishSubject<Int> = PublishSubject.create<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TutorialAdapter.TutorialViewHolder {
        val context = parent.context

        val view = AnkoContext.create(context, context).apply {
            frameLayout {
                imageView {
                    id = imageViewResId
                }.lparams(matchParent, matchParent)
            }
        }.view

        return TutorialViewHolder(view)
    }

    override fun onBindViewHolder(holder: TutorialAdapter.TutorialViewHolder, position: Int) {
        holder.onBind(position)
    }

    override fun getItemCount() = enTutorial.size
}
