/*
 * Builds an ingredient detail screen with the Anko DSL: a navigation bar on top and, below it, a
 * scroll view. The scroll view holds a title row with two hidden badge icons, a rating heading
 * row, four rating boxes side by side, and an empty container for expandable info sections.
 * createView must run first, because it assigns mContext and every lateinit view field. Only after
 * that can the owning screen fill these views and call addInfoGroup to append sections. Reading
 * any field earlier throws UninitializedPropertyAccessException.
 */
package com.landeria.app.ingredient

import android.content.Context
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.utils.MZLayout
import com.landeria.app.utils.OSRatingType
import com.landeria.app.utils.c
import com.landeria.app.utils.s
import com.landeria.app.utils.bold
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.gone
import com.landeria.app.views.ExpandableInfoGroup
import com.landeria.app.views.OSNavigationBar
import com.landeria.app.views.RatingBoxView

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class IngredientDetailUI : AnkoComponent<BaseActivity> {


    /**
     * Taken from the Anko context in createView; addInfoGroup needs it to construct each new
     * ExpandableInfoGroup.
     */
    lateinit var mContext:Context

    /**
     * Both badge icons start gone, so they take no space until other code makes them visible.
     */
    lateinit var healthWarnImageView: ImageView
    lateinit var euBanImageView: ImageView
    lateinit var titleTextView: TextView
    lateinit var expandableContainers: LinearLayout
    lateinit var ratingImageView: ImageView
    lateinit var ratingTextView: TextView
    lateinit var rateBoxBreathe: RatingBoxView
    lateinit var rateBoxIngrest: RatingBoxView
    lateinit var rateBoxContact: RatingBoxView
    lateinit var rateBoxEnvironment: RatingBoxView
    lateinit var nav:OSNavigationBar

    /**
     * Appends a new group at the end of expandableContainers, so sections appear in call order;
     * calling the same title twice adds two groups. With htmlSupport true, content is parsed by
     * Html.fromHtml, so markup such as <b> renders as styling; otherwise any tags show as literal
     * text.
     */
    fun addInfoGroup(title: String, content: String, htmlSupport:Boolean = false) {
        val expandableInfoGroup = ExpandableInfoGroup(title, mContext)
        // The text is set after the group is attached, which still shows because it is the same
        // view object.
        expandableContainers.addView(expandableInfoGroup)
        if (htmlSupport == false)
            expandableInfoGroup.contentTextView.text = content
        else
            expandableInfoGroup.contentTextView.text = Html.fromHtml(content)
    }

    override fun createView(ui: AnkoContext<BaseActivity>): View = with(ui) {

        // Assigned before the layout is built so the context is ready for any later addInfoGroup
        // call.
        mContext =  ui.ctx
        relativeLayout {

            backgroundColor = c(R.color.background)

            // generateViewId gives the bar an id so the scroll view's below(nav) rule can find it
            // inside the RelativeLayout.
            nav = ankoView(::OSNavigationBar, 0) {
                id = View.generateViewId()
            }.apply {
                title = s(R.string.ingredients_detail)
            }

            scrollView {
                verticalLayout {
                    linearLayout {
                        // A hidden icon leaves the title flush with the row's 19dip margin; once
                        // shown, each icon adds 18dip plus a 5dip gap before the title.
                        healthWarnImageView = imageView{

                            gone()
                            setImageResource(R.drawable.icons_health_warning)
                        }.lparams(dip(18), dip(18)) {
                            rightMargin = dip(5)
                        }

                        euBanImageView = imageView{

                            gone()
                            setImageResource(R.drawable.icons_eu_banned)
                        }.lparams(dip(18), dip(18)) {
                            rightMargin = dip(5)
                        }

                        titleTextView = textView {
                            gravity = Gravity.CENTER
                            typeface = bold
                            textColor = c(R.color.black_26)
                            textSize = 15.4f
                            letterSpacing = 0.06f
                            textAlignment = View.TEXT_ALIGNMENT_TEXT_START

                        }.lparams(wrapContent, wrapContent) {
                            gravity = Gravity.CENTER
                            topMargin = dip(1)
                        }

                    }.lparams(wrapContent, wrapContent) {
                        horizontalMargin = dip(19)
                        topMargin = dip(19)
                    }

                    linearLayout {

                        // The help icon and the string resource set here are the initial content
                        // until other code changes these views.
                        ratingImageView = imageView{
                            this.setImageResource(R.drawable.icon_purple_helpcircled)
                        }.lparams(wrapContent, wrapContent){
                            rightMargin = dip(5)
                        }

                        ratingTextView = textView {

                            gravity = Gravity.CENTER
                            typeface = semiBold
                            textColor = c(R.color.black_26)
                            textSize = 15.4f
                            letterSpacing = 0.06f
                            this.setText(R.string._1source_rating)
                        }.lparams(wrapContent, wrapContent) {
                            gravity = Gravity.CENTER
                            topMargin = dip(1)
                        }

                    }.lparams(wrapContent, wrapContent) {
                        horizontalMargin = dip(19)
                        topMargin = dip(9)
                    }

                    // Box widths 78, 78, 73 and 90 plus three 5-unit gaps sum to 334 MZLayout.dp
                    // units, with 12dip on each side of the row.
                    linearLayout {

                        // Each box gets its rating type when created; note the field
                        // rateBoxIngrest holds the Ingest type.
                        rateBoxBreathe = ankoView(::RatingBoxView, 0){
                            type = OSRatingType.Breathe
                        }.lparams(MZLayout.dp(78), MZLayout.dp(161)){
                            rightMargin = MZLayout.dp(5)
                        }

                        rateBoxIngrest = ankoView(::RatingBoxView, 0){
                            type = OSRatingType.Ingest
                        }.lparams(MZLayout.dp(78), MZLayout.dp(161)){
                            rightMargin = MZLayout.dp(5)
                        }

                        rateBoxContact = ankoView(::RatingBoxView, 0){
                            type = OSRatingType.Contact
                        }.lparams(MZLayout.dp(73), MZLayout.dp(161)){
                            rightMargin = MZLayout.dp(5)
                        }

                        // The last box has no right margin because nothing follows it in the row.
                        rateBoxEnvironment = ankoView(::RatingBoxView, 0){
                            type = OSRatingType.Environment
                        }.lparams(MZLayout.dp(90), MZLayout.dp(161))
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(9)
                        horizontalMargin = dip(12)
                    }

                    // Starts empty and is filled only through addInfoGroup; the 20dip bottom
                    // margin keeps space after the last section when scrolled to the end.
                    expandableContainers = verticalLayout {

                    }.lparams(wrapContent, wrapContent) {
                        bottomMargin = dip(20)
                    }

                }.lparams(matchParent, wrapContent)
            }.lparams(matchParent, matchParent) {
                // The scroll view sits under the bar and fills the rest of the screen.
                below(nav)
            }
        }
        // Returns the root RelativeLayout built above as the activity's content view.
        view
    }
}
