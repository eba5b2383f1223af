/*
 * Builds the report-a-problem screen with Anko: a navigation bar at the top and, below it, a
 * scrolling column with a heading, a multi-line description field, two side-by-side image upload
 * boxes and a send button. The views a caller needs are stored in lateinit fields that are
 * assigned only while createView runs, so they must not be read before it. The placeholder image
 * in each upload box depends on the user's language. No listeners are attached here, so whoever
 * holds these fields has to wire up the input, the uploads and the send action.
 */
package com.landeria.app.report

import android.view.View
import android.widget.Button

import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.misc.OSUserManager
import com.landeria.app.utils.actionButton
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.s
import com.landeria.app.utils.semiBold
import com.landeria.app.views.ImageUploadPreviewBox
import com.landeria.app.views.OSNavigationBar
import com.landeria.app.views.OSTextArea
import com.landeria.app.views.osTextArea

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.lines
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class ProductReportUI : AnkoComponent<BaseActivity> {

    /**
     * These five fields are filled inside createView, and reading any of them before that call
     * throws UninitializedPropertyAccessException.
     */
    lateinit var imageUploadFront: ImageUploadPreviewBox
    lateinit var imageUploadBack: ImageUploadPreviewBox
    lateinit var commentTextArea: OSTextArea
    lateinit var sendButton: Button
    lateinit var nav: OSNavigationBar

    override fun createView(ui: AnkoContext<BaseActivity>): View {
        return ui.apply {
            relativeLayout {
                backgroundColor = c(R.color.background)

                // This lets the root layout itself hold focus in touch mode, so focus does not
                // have to sit in the text area when the screen first appears.
                isFocusableInTouchMode = true

                nav = ankoView({ OSNavigationBar(it) }, theme = 0) {
                    // The bar needs a real id because the scroll view's below(nav) rule refers to
                    // it by id, and without one the RelativeLayout could not place the content
                    // under the bar.
                    id = View.generateViewId()
                }.apply {
                    title = s(R.string.report_a_problem)
                }

                // This is where the input field and user input buttons go
                scrollView {
                    verticalLayout {

                        textView(R.string.please_describe_the_problem) {
                            typeface = semiBold
                            textSize = 15.4f
                            textColor = c(R.color.black_26)
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                        }.lparams {
                            width = matchParent
                            topMargin = dip(19)
                        }

                        // comment text
                        commentTextArea = osTextArea().apply {
                            hint = s(R.string.description_describe_problem)
                            // Fixing the line count at 14 sets the field's height in lines no
                            // matter how much text has been entered.
                            lines = 14
                        }.lparams {
                            width = matchParent
                            topMargin = dip(18)
                        }

                        linearLayout {
                            // package photo placeholders follow the user's language
                            val frontDrawable = when (OSUserManager.getUserLanguage()) {
                                "zh-TW" -> d(R.drawable.image_update_photo_front_package_zhtw)
                                "zh-CN" -> d(R.drawable.image_update_photo_front_package_zhcn)
                                else -> d(R.drawable.image_update_photo_front_package_en_png)
                            }
                            // Each box gets its own drawable at construction time, so changing the
                            // language afterwards does not update a box that has already been
                            // built.
                            imageUploadFront = ankoView({ ImageUploadPreviewBox(it, frontDrawable) }, theme = 0) {
                            }.lparams {
                                // Both boxes have weight 1, so the row's width is split evenly
                                // between the front and back uploads.
                                weight = 1f
                            }
                            // The language is matched exactly, so a value such as "zh-HK" or "en"
                            // falls through to the English back image, just as it does for the
                            // front image.
                            val backDrawable = when (OSUserManager.getUserLanguage()) {
                                "zh-TW" -> d(R.drawable.image_update_photo_back_package_zhtw)
                                "zh-CN" -> d(R.drawable.image_update_photo_back_package_zhcn)
                                else -> d(R.drawable.image_update_photo_back_package_en_png)
                            }
                            imageUploadBack = ankoView({ ImageUploadPreviewBox(it, backDrawable) }, theme = 0) {
                            }.lparams {
                                weight = 1f
                            }
                        }.lparams(width = matchParent, height = wrapContent) {
                            topMargin = dip(5f)
                        }

                        sendButton = actionButton(R.string.send).lparams {
                            topMargin = dip(19)
                            width = matchParent
                            // The bottom margin keeps the button clear of the scroll view's bottom
                            // edge when the column is scrolled to the end.
                            bottomMargin = dip(30)
                        }


                    }.lparams(width = matchParent, height = wrapContent) {
                        horizontalMargin = dip(19)
                    }
                }.lparams(width = matchParent, height = matchParent) {
                    // Because the scroll view matches its parent's height, this rule is what keeps
                    // its content under the bar.
                    below(nav)
                }

            }
        }.view
    }
}
