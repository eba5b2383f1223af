/*
 * Shows one product's details. viewDidLoad takes the product id from a parcelable "product" extra
 * or an int "product_id" extra, asks the view model to fetch details, and observes productResponse
 * through ProductObserver. setupUI builds the view, wires four tab fragments to a pager, and
 * attaches click handlers that open popups, share text or run helper objects. showTutorial lays a
 * one-time dimmed overlay over the live screen, using the real views' on-screen positions. The
 * lateinit ui is assigned only in setupUI, so setupUI must run before viewDidLoad reaches the
 * scroll listener, or that access throws.
 */
package com.landeria.app.product.detail

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v4.content.res.ResourcesCompat
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import com.landeria.app.R
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSProduct
import com.landeria.app.product.detail.tab_about.ProductAboutFragment
import com.landeria.app.product.detail.tab_ingredient.ProductAlternateFragment
import com.landeria.app.product.detail.tab_ingredient.ProductIngredientFragment
import com.landeria.app.product.detail.tab_ingredient.ProductReviewsFragment
import com.landeria.app.product.detail.tab_review.ProductReviewFormActivity
import com.landeria.app.share.TabLayoutSegmentAdapter
import com.landeria.app.utils.c
import com.landeria.app.utils.click
import com.landeria.app.utils.d
import com.landeria.app.utils.bold
import com.landeria.app.utils.regular
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.s
import com.landeria.app.utils.getScreenHeightInPx
import com.landeria.app.utils.getScreenWidthInPx
import com.landeria.app.utils.setTabTypeface
import com.landeria.app.views.OSButton
import com.landeria.app.views.OSPopUpWindow
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.constraint.layout.constraintLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

/**
 * Registers itself as the tab listener so that each tab selection makes the pager lay out again.
 */
class ProductDetailsActivity : BaseVmActivity<ProductDetailsViewModel>(), TabLayout.OnTabSelectedListener {

    /**
     * Assigned in setupUI. Any read before that throws UninitializedPropertyAccessException.
     */
    lateinit var ui : ProductDetailsUI

    /**
     * One fragment instance per tab, made when the activity is built. These same objects go to the
     * pager adapter, and the scroll listener and onActivityResult reach back into them.
     */
    var ingredientTab = ProductIngredientFragment()
    var alternateTab = ProductAlternateFragment()
    var aboutTab = ProductAboutFragment()
    var reviewTab = ProductReviewsFragment()

    // ---------------------------------- View Controller Life Cycle -----------------------------//

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        // Must come before any use of vm below.
        setupViewModel(ProductDetailsViewModel::class.java)
        showLoading()

        // A parcelable product takes priority. Otherwise the int extra is used, with -1 when it is
        // absent. For example, an intent carrying only product_id 42 fetches id 42, and an intent
        // with neither extra fetches -1.
        val product = intent.getParcelableExtra<OSProduct>("product")

        if (product != null) {
            vm.productId = product.product_id
            vm.apiGetProductDetails()
        } else {
            vm.productId = intent.getIntExtra("product_id", -1)
            vm.apiGetProductDetails()
        }

        // Subscribes after the request is issued. LiveData hands a lifecycle observer the latest
        // value once it is active, so a fast response is not lost.
        subscribeProduct()

        // Runs on every scroll change of the scroll view, not once per gesture.
        ui.scrollView.viewTreeObserver.addOnScrollChangedListener(ViewTreeObserver.OnScrollChangedListener {
            val view = ui.scrollView.getChildAt(0)

            // The end is reached when the content's bottom fits in the visible window. For
            // example, a child bottom of 2000, a height of 800 and a scrollY of 1200 give 2000 <=
            // 2000, so this branch runs, and it runs again on each later scroll event at the end.
            if (view.bottom <= (ui.scrollView.height + ui.scrollView.scrollY)) {
                Log.e("debug", "load more")
                // Position 2 is the alternative products tab, because of the order of the adapter
                // lists in setupUI.
                if (ui.tab.selectedTabPosition == 2) alternateTab.loadMore()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for INTENT_POST_REVIEW touches the reviews tab, and it
        // reassigns the current product id.
        if (requestCode == ProductReviewFormActivity.INTENT_POST_REVIEW && resultCode == Activity.RESULT_OK) reviewTab.productId = vm.productId
    }

    // ---------------------------------- UI Setup -----------------------------------------------//

    override fun setupUI() {
        super.setupUI()

        /* UI */
        ui = ProductDetailsUI().apply { setContentView(this@ProductDetailsActivity) }

        /* Buttons */
        ui.ratingHelpButton.onClick { showISCEPopup() } // ISCE
        // The health alert icon gets a click action only if a text resource with this id exists.
        // If the definitions or the entry are missing, tapping the icon does nothing.
        OSGlobal.fieldDefinitions?.text_resources?.filter { it.id == "health_alert_product_bubble" }?.firstOrNull()?.definition
            ?.let { definition ->
                ui.healthAlertIcon.onClick { ProductDetailsHealthAlertPopup(definition, this@ProductDetailsActivity)() } // Health Alert Icon
            }
        // Same rule as above for the ban icon: no matching text resource means no click handler.
        OSGlobal.fieldDefinitions?.text_resources?.filter { it.id == "banned_product_bubble" }?.firstOrNull()?.definition
            ?.let { definition ->
                ui.euBanIcon.onClick { ProductDetailsEuBanPopup(definition, this@ProductDetailsActivity)() } // EU Ban Icon
            }

        /* TabLayout */
        val adapter = TabLayoutSegmentAdapter(supportFragmentManager)

        // Titles and fragments are paired by index, so both lists must keep the same order. The
        // scroll listener also relies on index 2.
        adapter.tabTitles = listOf(
            getString(R.string.ingredients),
            getString(R.string.reviews),
            getString(R.string.alternative_products),
            getString(R.string.about))

        adapter.tabFragments = listOf(
            ingredientTab,
            reviewTab,
            alternateTab,
            aboutTab)

        ui.tabPager.adapter = adapter

        // The helper is built with this activity and run at once through its invoke operator. The
        // save and report buttons below follow the same pattern.
        ui.ownedButtonView.onClick {
            ProductDetailsOwnedEditLauncher(this@ProductDetailsActivity)()
        }

        ui.saveButtonView.onClick {
            ProductDetailsSaveToggle(this@ProductDetailsActivity)()
        }

        ui.shareButtonView.onClick {
            val i = Intent()
            i.action = Intent.ACTION_SEND

            // Fills the {productName} and {link} placeholders of share_text. It requires a loaded
            // productResponse, because value!! throws if nothing has arrived yet.
            val shareText = s(R.string.share_text).replace("{productName}", vm.productResponse.value!!.product_name).replace("{link}", "http://products.example/product/${vm.productId}?lang=${OSUserManager.getUserLanguageForWebsite()}")
            i.putExtra(Intent.EXTRA_TEXT, shareText)
            i.type = "text/plain"
            // Sends the plain-text ACTION_SEND intent straight to startActivity.
            startActivity(i)
        }

        ui.reportButtonView.onClick {
            ProductDetailsReportLauncher(this@ProductDetailsActivity)()
        }

        ui.ratingBoxView.typeView.onClick { // Popup with the ISCE category text
            val category = vm.productResponse.value?.isce_category
            // Maps the one-letter category to a text resource key. Any other value, or a null
            // category, gives a null key.
            val fieldKey = when(category) {
                "S" -> "isce_swallow_bubble"
                "I" -> "isce_inhale_bubble"
                "C" -> "isce_contact_bubble"
                "E" -> "isce_environment_bubble"
                else -> null
            }

            val popUp = OSPopUpWindow(self, OSPopUpWindow.PopUpWindowsType.TEXT)
            // With a null key or no matching entry, text is null, and the popup still opens with
            // an empty text view.
            val text = OSGlobal.fieldDefinitions?.text_resources?.firstOrNull { it.id == fieldKey }?.definition
            popUp.textView.text = text
            popUp.showOnAnchor(ui.ratingBoxView.iconImageView, 2, 3, -dip(11f), -dip(5f))
        }

        // The score view and the help button open the same rating popup.
        ui.ratingBoxView.scoreView.onClick { showISCEPopup() } // Open ISCE bubble

        with(ui.tab) {
            addTab(newTab())
            addTab(newTab())
            addTab(newTab())
            addTab(newTab())

            setupWithViewPager(ui.tabPager)

            // The !! makes a missing font throw. The typeface is applied after setupWithViewPager,
            // so it reaches the tabs present at that point.
            val font = ResourcesCompat.getFont(this.context, R.font.nova_bold)!!
            this.setTabTypeface(font, 10.0f)

            addOnTabSelectedListener(this@ProductDetailsActivity)
        }
    }

    // -------------------- Subscribe Product Detail ------------------------//

    private fun subscribeProduct(){
        // The observer is bound to this activity's lifecycle and receives the activity itself to
        // update the screen.
        vm.productResponse.observe(this, ProductObserver(this))
    }

    // ---------------------------------- Functions ----------------------------------------------//

    fun showISCEPopup() {
        // Always anchored to ratingHelpButton, even when it is opened from the score view.
        val popUp = OSPopUpWindow(self, OSPopUpWindow.PopUpWindowsType.RATING)
        popUp.showOnAnchor(ui.ratingHelpButton, 2, 3, -dip(10), 0)
        val contentView = popUp.contentView
        // Tapping anywhere in the popup content opens the methodologies page. copywritings can be
        // null here, and openURL receives that nullable value.
        contentView.onClick { // Open Link
            openURL(OSGlobal.copywritings?.methodologies_url, s(R.string.methodologies), true)
        }
    }

    /**
     * Reads the live positions and sizes of the header, buttons and rating box, so it only makes
     * sense after layout. If ratingBoxView still has zero width or height, Bitmap.createBitmap
     * throws IllegalArgumentException.
     */
    internal fun showTutorial() {
        // Check was opened before
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Returns early once the "tutorial_product_detail" flag has been recorded, so the overlay
        // appears at most once per saved preferences.
        if (vm.haveShownTutorial(preferences, "tutorial_product_detail")) return

        // Root layout
        val root = getRootView()
        // Full-screen overlay added to the root view. The high elevation keeps it drawn above the
        // screen content.
        root.constraintLayout {
            // The generated id lets children constrain themselves to this overlay.
            val layoutId = View.generateViewId()
            id = layoutId
            layoutParams = ConstraintLayout.LayoutParams(matchParent, matchParent)
            backgroundColor = c(R.color.black_80)
            elevation = 90f

            // Consume clicks on the overlay
            click { }

            // OK button
            val okButton = ankoView({ OSButton(it, OSButton.ButtonType.normal) }, theme = 0) {
                id = View.generateViewId()

                background = d(R.drawable._shape_filled_gradient_button)
                text = s(R.string.ok_got_it)
                titleView.typeface = semiBold
                titleView.textSize = 16f
                titleView.textColor = c(R.color.white)
                titleView.isAllCaps = true

                // Close the tutorial
                click { root.removeView(this@constraintLayout) }
            }.lparams {
                width = dip(163)
                height = dip(42)

                startToStart = layoutId
                endToEnd = layoutId
                topToTop = layoutId
                topMargin = dip(70)
            }

            // Label
            textView {
                typeface = bold
                textSize = 15f
                textColor = c(R.color.white)
                setText(R.string.tutorial_product_detail_desc)
            }.lparams {
                startToStart = layoutId
                endToEnd = layoutId
                topToBottom = okButton.id
                topMargin = dip(27f)
            }

            // Health alert icon
            val healthAlertIcon = imageView {
                id = View.generateViewId()
                setImageResource(R.drawable.icon_tutorial_product_detail_health_alert)
            }.lparams {
                val rect = Rect()
                ui.imageHeader.getGlobalVisibleRect(rect)
                startToStart = layoutId
                bottomToBottom = layoutId
                leftMargin = dip(20)
                // The margin is measured from the overlay's bottom, so the icon's bottom lands
                // 19dp above the header's bottom edge. For example, on a 1920px screen with the
                // header bottom at 600, the margin is 1320px plus 19dp. This assumes the overlay
                // spans the full screen height.
                bottomMargin = (getScreenHeightInPx() - rect.bottom) + dip(19)
            }

            // Health Alert label
            textView {
                typeface = regular
                textSize = 13f
                textColor = c(R.color.white)
                gravity = Gravity.CENTER_HORIZONTAL
                setText(R.string.tutorial_product_detail_health_alert)
            }.lparams {
                // Circular constraint: the label's centre sits 90dp from the icon's centre, at 30
                // degrees clockwise from straight up.
                circleConstraint = healthAlertIcon.id
                circleAngle = 30f
                circleRadius = dip(90)
            }

            // EU ban icon
            val euBanIcon = imageView {
                id = View.generateViewId()
                setImageResource(R.drawable.icon_tutorial_product_detail_eu_ban)
            }.lparams {
                bottomToBottom = healthAlertIcon.id
                startToStart = layoutId
                leftMargin = dip(60)
            }

            // EU ban label
            textView {
                typeface = regular
                textSize = 13f
                textColor = c(R.color.white)
                gravity = Gravity.CENTER_HORIZONTAL
                setText(R.string.tutorial_product_detail_eu_ban)
            }.lparams {
                circleConstraint = euBanIcon.id
                circleAngle = 70f
                circleRadius = dip(100)
            }

            // Risk icon
            val riskIcon = imageView {
                id = View.generateViewId()
                setImageResource(R.drawable.icon_tutorial_product_detail_risk_index)
            }.lparams {
                val rect = Rect()
                ui.ratingHelpButton.getGlobalVisibleRect(rect)
                bottomToBottom = layoutId
                startToStart = layoutId
                // Copies the help button's screen left and bottom offsets, so the icon covers the
                // button's spot.
                leftMargin = rect.left
                bottomMargin = getScreenHeightInPx() - rect.bottom
            }

            // Overall score label
            textView {
                typeface = semiBold
                textSize = 13.4f
                textColor = c(R.color.white)
                setText(R.string.overall_score)
            }.lparams {
                bottomToBottom = riskIcon.id
                startToStart = layoutId
                leftMargin = dip(43)
            }

            // View shot
            val bitmap = Bitmap.createBitmap(ui.ratingBoxView.width, ui.ratingBoxView.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            ui.ratingBoxView.draw(canvas)

            // Rating box shot
            val ratingBoxImageView = imageView {
                id = View.generateViewId()
                setImageBitmap(bitmap)
            }.lparams {
                val rect = Rect()
                ui.ratingBoxView.getGlobalVisibleRect(rect)
                startToStart = layoutId
                topToTop = layoutId

                // Uses the box's global top-left as margins from the overlay's top-left, which
                // matches only when the overlay starts at the screen origin.
                leftMargin = rect.left
                topMargin = rect.top
            }

            // Health effect icon
            val healthEffectIcon = imageView {
                id = View.generateViewId()
                setImageResource(R.drawable.icon_tutorial_product_detail_health_effect)
            }.lparams {
                startToStart = ratingBoxImageView.id
                topToBottom = ratingBoxImageView.id

                topMargin = dip(6)
                leftMargin = dip(52)

            }

            // Health effect label
            textView {
                typeface = regular
                textSize = 14f
                textColor = c(R.color.white)
                gravity = Gravity.CENTER_HORIZONTAL
                setText(R.string.tutorial_product_detail_effect_on_health)
            }.lparams {
                circleConstraint = healthEffectIcon.id
                circleAngle = 200f
                circleRadius = dip(40)
            }

            // Share icon
            val shareIcon = imageView {
                id = View.generateViewId()
                setImageResource(R.drawable.icon_tutorial_product_detail_share)
            }.lparams {
                val rect = Rect()
                ui.shareButtonView.getGlobalVisibleRect(rect)
                endToEnd = layoutId
                bottomToBottom = layoutId

                // Mirrors the share button's distance from the screen's right edge. For example, a
                // width of 1080 and rect.right of 1040 give a 40px margin.
                rightMargin = getScreenWidthInPx() - rect.right
                bottomMargin = getScreenHeightInPx() - rect.bottom
            }

            // Share label
            textView {
                typeface = regular
                textSize = 14f
                textColor = c(R.color.white)
                gravity = Gravity.CENTER_HORIZONTAL
                setText(R.string.tutorial_product_detail_share)
            }.lparams {
                startToStart = shareIcon.id
                bottomToBottom = shareIcon.id
                bottomMargin = dip(63)
                leftMargin = dip(15)
            }

            // Report icon
            val reportIcon = imageView {
                id = View.generateViewId()
                setImageResource(R.drawable.icon_tutorial_product_detail_report)
            }.lparams {
                val rect = Rect()
                ui.reportButtonView.getGlobalVisibleRect(rect)
                endToEnd = layoutId
                // Shares the share icon's bottom line. Only the horizontal offset comes from the
                // report button.
                bottomToBottom = shareIcon.id

                rightMargin = getScreenWidthInPx() - rect.right
            }

            // Report label
            textView {
                typeface = regular
                textSize = 14f
                textColor = c(R.color.white)
                gravity = Gravity.CENTER_HORIZONTAL

                setText(R.string.tutorial_product_detail_report)
            }.lparams {
                rightToLeft = reportIcon.id
                bottomToBottom = reportIcon.id
                bottomMargin = dip(120)
            }
        }

        // Mark as Opened
        vm.setHaveShownTutorial(preferences.edit(), "tutorial_product_detail")
    }

    // ---------------------------------- TabLayout -----------------------------------------------//

    override fun onTabReselected(tab: TabLayout.Tab?) {}
    override fun onTabUnselected(tab: TabLayout.Tab?) {}
    /**
     * Asks the pager to measure and lay out again each time a tab becomes selected.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        ui.tabPager.requestLayout()
    }
}
