/*
 * Builds, in code, the form screen for creating a product, and hands its widgets to the caller
 * through public properties. The root relative layout holds a navigation bar and a scroll view
 * anchored below it. The scroll view holds two stacked sections: a padded form (barcode, name, two
 * photo boxes, category, ingredients, description) and a white review section with a star bar, a
 * review text area and the cancel and submit buttons. All lateinit properties are assigned only
 * inside createView, so it must run before any of them is read.
 */
package com.landeria.app.product.create

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.misc.OSUserManager
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.bold
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.s
import com.landeria.app.views.ImageUploadPreviewBox
import com.landeria.app.views.OSButton
import com.landeria.app.views.OSEditText
import com.landeria.app.views.OSNavigationBar
import com.landeria.app.views.OSTextArea
import com.landeria.app.views.osTextArea
import com.willy.ratingbar.ScaleRatingBar
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.lines
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * Every lateinit property below is filled in while createView builds the tree; reading one before
 * that call throws UninitializedPropertyAccessException, and a second call would repoint them at
 * the new tree's views.
 */
class ProductCreateUI: AnkoComponent<BaseActivity> {
    lateinit var categoryButton: OSButton
    lateinit var submitBtn: OSButton
    lateinit var ratingBar: ScaleRatingBar
    lateinit var cancelBtn: OSButton
    lateinit var nameField: OSEditText
    lateinit var barCodeField: OSEditText
    lateinit var nav: OSNavigationBar
    lateinit var imageUploadFront: ImageUploadPreviewBox
    lateinit var imageUploadBack: ImageUploadPreviewBox
    lateinit var reviewTextArea: OSTextArea
    lateinit var reviewLabel: TextView
    lateinit var ingredientsTextArea: OSTextArea
    lateinit var descriptionTextArea: OSTextArea

    /**
     * The three tappable icons get no listeners here; they are exposed so the caller can attach
     * behaviour after the view exists.
     */
    lateinit var barcodeButton: ImageView
    lateinit var ocrIngredientButton: ImageView
    lateinit var ocrDescriptionButton: ImageView
    /**
     * Builds the whole tree inside ui, so each widget is added to its enclosing layout as it is
     * created, and each property is assigned in the same pass.
     */
    override fun createView(ui: AnkoContext<BaseActivity>): View {
        with(ui) {
            relativeLayout {
                // Making the root focusable in touch mode lets the root itself hold focus in touch
                // mode.
                isFocusableInTouchMode = true
                backgroundColor = c(R.color.background)
                nav = ankoView({ OSNavigationBar(it) }, theme = 0) {
                    // The bar needs a real id because the scroll view below uses below(nav), and a
                    // RelativeLayout rule can only point at a view that has one.
                    id = View.generateViewId()
                }.apply {
                    title = s(R.string.create_product)
                    backButton.setImageDrawable(d(R.drawable.icon_white_close))
                }
                // A ScrollView accepts only one direct child, so both sections sit inside a single
                // vertical layout.
                scrollView {
                    verticalLayout {
                        // FORM
                        verticalLayout {
                            padding = dip(19)
                            // Barcode
                            relativeLayout() {
                                textView {
                                    typeface = semiBold
                                    textSize = 14F
                                    textColor = c(R.color.black_26)
                                    text = s(R.string.barcode_number)
                                }
                                // The icon is captured in its own init block, sized 19dp by 19dp
                                // and pinned to the right edge, opposite the label that starts on
                                // the left.
                                imageView {
                                    imageResource = R.drawable.icon_barcode_text_scan
                                    barcodeButton = this
                                }.lparams(width = dip(19), height = dip(19)) { alignParentRight() }
                            }
                            barCodeField = ankoView({ OSEditText(it, OSEditText.FieldType.text) }, theme = 0) {
                            }.apply {
                                hintText = s(R.string.barcode_placeholder)
                                // The barcode field has no required or length settings, and its
                                // validation flag is off.
                                isNeedValidation = false
                            }.lparams(width = matchParent, height = wrapContent) {
                                topMargin = dip(5)
                            }
                            // Name
                            textView {
                                typeface = semiBold
                                textSize = 14F
                                textColor = c(R.color.black_26)
                                text = s(R.string.name)
                            }.lparams(width = wrapContent, height = wrapContent) {
                                topMargin = dip(15)
                            }
                            nameField = ankoView({ OSEditText(it, OSEditText.FieldType.text) }, theme = 0) {
                            }.apply {
                                hintText = s(R.string.namefield_placeholder)
                                // The name is marked required with a minimum length of 1, while
                                // the validation flag stays off, the same as on the barcode field.
                                isRequired = true
                                minLength = 1
                                isNeedValidation = false

                            }.lparams(width = matchParent, height = wrapContent) {
                                topMargin = dip(5)
                            }

                            // Photos
                            textView {
                                typeface = semiBold
                                textSize = 14F
                                textColor = c(R.color.black_26)
                                text = s(R.string.product_photo)
                            }.lparams(width = wrapContent, height = wrapContent) {
                                topMargin = dip(15)
                            }
                            // The two photo boxes share the row's width through their equal
                            // weights.
                            linearLayout {
                                // Preview images follow the user's language
                                imageUploadFront = ankoView({ ImageUploadPreviewBox(it, when(OSUserManager.getUserLanguage()) {
                                    "zh-CN" -> d(R.drawable.image_upload_photo_front_package_zhcn)
                                    "zh-TW" -> d(R.drawable.image_upload_photo_front_package_zhtw)
                                    else -> d(R.drawable.image_upload_photo_front_package_en)
                                }) }, theme = 0) {

                                }.lparams(width = wrapContent, height = wrapContent) {
                                    // Both boxes ask for wrap_content width with weight 1, so
                                    // leftover space in the row is split evenly between front and
                                    // back.
                                    weight = 1F
                                }
                                // Chooses the back-of-package image by the same three-way language
                                // rule as the front box.
                                imageUploadBack = ankoView({ ImageUploadPreviewBox(it, when(OSUserManager.getUserLanguage()) {
                                    "zh-CN" -> d(R.drawable.image_upload_photo_back_package_zhcn)
                                    "zh-TW" -> d(R.drawable.image_upload_photo_back_package_zhtw)
                                    else -> d(R.drawable.image_upload_photo_back_package_en)
                                }) }, theme = 0) {
                                }.lparams(width = wrapContent, height = wrapContent) {
                                    weight = 1F
                                }
                            }.lparams(width = matchParent, height = wrapContent) {
                                topMargin = dip(5F)
                            }
                            // Category
                            textView {
                                typeface = semiBold
                                textSize = 14F
                                textColor = c(R.color.black_26)
                                text = s(R.string.category)
                            }.lparams(width = wrapContent, height = wrapContent) {
                                topMargin = dip(15)
                            }
                            // Only a select-type button is created here; its label and click
                            // handling are left to the caller.
                            categoryButton = ankoView({ OSButton(it, OSButton.ButtonType.select) }, theme = 0) {
                            }.lparams(width = wrapContent, height = wrapContent) {
                                topMargin = dip(5)
                            }
                            // Ingredients
                            relativeLayout() {
                                textView {
                                    typeface = semiBold
                                    textSize = 14F
                                    textColor = c(R.color.black_26)
                                    text = s(R.string.ingredients)
                                }
                                imageView {
                                    imageResource = R.drawable.icon_ocr_text_scan
                                    ocrIngredientButton = this
                                }.lparams(width = dip(19), height = dip(19)) { alignParentRight() }
                            }.lparams{
                                topMargin = dip(15)
                            }
                            // Five lines set the text area's starting height; its hint is set
                            // alongside.
                            ingredientsTextArea = osTextArea().apply {
                                hint = s(R.string.ingredientsTextView_placeholder)
                                lines = 5
                            }.lparams(width = matchParent, height = wrapContent) {
                                topMargin = dip(5)
                            }
                            // Description
                            relativeLayout() {
                                textView {
                                    typeface = semiBold
                                    textSize = 14F
                                    textColor = c(R.color.black_26)
                                    text = s(R.string.description)
                                }
                                imageView {
                                    imageResource = R.drawable.icon_ocr_text_scan
                                    ocrDescriptionButton = this
                                }.lparams(width = dip(19), height = dip(19)) { alignParentRight() }
                            }.lparams{
                                topMargin = dip(15)
                            }
                            // Same layout as the ingredients area: five lines, full width, 5dp
                            // below its header row.
                            descriptionTextArea = osTextArea().apply {
                                hint = s(R.string.descriptionTextView_placeholder)
                                lines = 5
                            }.lparams(width = matchParent, height = wrapContent) {
                                topMargin = dip(5)
                            }
                        }
                        // The review section is a separate white block after the padded form, so
                        // it scrolls along with the fields.
                        verticalLayout {
                            backgroundColor = c(R.color.white)
                            padding = dip(19)
                            textView {
                                typeface = bold
                                textColor = c(R.color.black_26)
                                textSize = 15.4F
                                text = s(R.string.product_review)
                                gravity = Gravity.CENTER_HORIZONTAL
                            }
                            // Five stars with a step of 1.0 limit the rating to whole numbers.
                            ratingBar = ankoView({ ScaleRatingBar(it) }, theme = 0) {
                                numStars = 5
                                stepSize = 1.0F
                                setStarPadding(dip(2))
                                isClickable = true
                                // With clearing disabled, tapping the star that is already
                                // selected keeps the rating instead of resetting it.
                                setClearRatingEnabled(false)
                                setEmptyDrawableRes(R.drawable.icon_star_border)
                                setFilledDrawableRes(R.drawable.icon_star_solid)
                            }.lparams(width = wrapContent, height = wrapContent) {
                                topMargin = dip(9.8F)
                                gravity = Gravity.CENTER_HORIZONTAL
                            }
                            reviewLabel = textView {
                                typeface = semiBold
                                textColor = c(R.color.black_26)
                                textSize = 13.4F
                                text = s(R.string.review_after_use)
                            }.lparams(width = wrapContent, height = wrapContent) {
                                topMargin = dip(19.2F)
                                bottomMargin = dip(5)
                            }
                            // The label starts fully opaque, unlike the submit button, which
                            // starts at 0.3.
                            reviewLabel.alpha = 1F
                            // No lparams are given, so the text area keeps the default params of
                            // its parent vertical layout.
                            reviewTextArea = osTextArea().apply {
                                lines = 7
                            }
                            // Buttons
                            linearLayout {
                                // The two buttons share one row; each has weight 1, and their 7dp
                                // inner margins leave a 14dp gap between them.
                                cancelBtn = ankoView({ OSButton(it, OSButton.ButtonType.normal) }, theme = 0) {
                                    text = s(R.string.cancel)
                                    titleView.isAllCaps = true
                                }.lparams(width = wrapContent, height = wrapContent) {
                                    rightMargin = dip(7)
                                    // This block runs after the height argument, so the final
                                    // height is 51.8dp rather than wrap_content; at density 2.0,
                                    // Anko's dip gives (51.8 * 2.0).toInt() = 103 px.
                                    height = dip(51.8F)
                                    weight = 1F
                                }
                                submitBtn = ankoView({ OSButton(it, OSButton.ButtonType.normal) }, theme = 0) {
                                    // The submit button swaps the normal background for a gradient
                                    // drawable and sets its own white, semi-bold, 16sp title.
                                    background = d(R.drawable._shape_filled_gradient_button)
                                    text = s(R.string.submit)
                                    titleView.textColor = Color.WHITE
                                    titleView.typeface = semiBold
                                    titleView.textSize = 16F
                                    // Letter spacing is in ems, so 0.06 adds 6% of the text size
                                    // between letters, about 0.96sp at 16sp.
                                    titleView.letterSpacing = 0.06F
                                    titleView.isAllCaps = true
                                }.lparams(width = wrapContent, height = wrapContent) {
                                    leftMargin = dip(7)
                                    height = dip(51.8F)
                                    weight = 1F
                                }
                                // Alpha 0.3 only dims the button; its enabled state and click
                                // handling are not changed here.
                                submitBtn.alpha = 0.3F
                            }.lparams(width = matchParent, height = wrapContent){
                                topMargin = dip(19)
                            }
                        }
                    }
                }.lparams(width = matchParent, height = matchParent) {
                    // Placing the scroll view below the bar keeps the bar fixed while the form
                    // scrolls, and the full-height params let the scroll view fill the remaining
                    // space.
                    below(nav)
                }
            }
        }
        // ui.view is the root relative layout created above, which Anko registered as the
        // context's view.
        return ui.view
    }
}
