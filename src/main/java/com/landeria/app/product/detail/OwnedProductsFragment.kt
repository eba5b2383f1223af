/*
 * Shows the user's owned products in a paged, pull-to-refresh list backed by
 * OwnedProductsViewModel, and lets the user open details or notes, or swipe a row to delete it.
 * viewDidLoad binds the view model's two LiveData streams, starts the first fetch, and routes
 * refresh, load-more and ProductOwnedEvent bus messages back to the same fetch call. Each product
 * response either rebuilds the adapter on page 1 or appends to the current items, and sets
 * hasReachEnd from the page size. Deletions go through the view model and return on
 * removedResponse, which drops the row and posts ShouldFetchBadgeEvent. After a non-empty first
 * page, a tutorial overlay built around a bitmap snapshot of the first row is drawn over the
 * activity's root view.
 */
package com.landeria.app.product.detail

import android.arch.lifecycle.Observer
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import cafe.adriel.kbus.KBus

import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.base.BaseVmFragment
import com.landeria.app.misc.OSGlobal
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSProduct
import com.landeria.app.model.ProductOwnedEvent
import com.landeria.app.model.ShouldFetchBadgeEvent
import com.landeria.app.product.list.ProductResultsAdapter
import com.landeria.app.product.owned.ownedNote.OwnedNoteActivity
import com.landeria.app.utils.SwipeToDeleteCallback
import com.landeria.app.utils.c
import com.landeria.app.utils.click
import com.landeria.app.utils.d
import com.landeria.app.utils.regular
import com.landeria.app.utils.s
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.show
import com.landeria.app.views.OSButton

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.bottomOf
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sameBottom
import org.jetbrains.anko.sameLeft
import org.jetbrains.anko.sameRight
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topOf
import org.jetbrains.anko.view

class OwnedProductsFragment: BaseVmFragment<OwnedProductsViewModel>() {

    /**
     * Assigned only in setupUI; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ui: OwnedProductsUI

    override fun setupUI(): View {
        ui = OwnedProductsUI()
        // context!! throws if the fragment is not attached when the view is built.
        return ui.createView(AnkoContext.create(context!!, this, false))
    }

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        // Must run before the subscribe calls and the fetch below, because they all read vm.
        setupViewModel(OwnedProductsViewModel::class.java)

        // observe response
        subscribeOwnedProducts()

        subscribeDeletedProduct()

        // call
        vm.apiGetOwnedProduct()

        // listeners
        ui.superRecyclerView.setRefreshListener {
            // The page is reset before the fetch, so the response is handled as page 1 and the
            // adapter is rebuilt rather than appended to.
            vm.resetPage()
            // Cleared so load-more can run again after an earlier short page had set it.
            hasReachEnd = false
            vm.apiGetOwnedProduct()
        }
        setupLoadMoreListener(ui.superRecyclerView) {
            // Uses the same fetch as the first load; the view model's page value decides whether
            // the response appends.
            vm.apiGetOwnedProduct()
        }

        // Bus
        KBus.subscribe<ProductOwnedEvent>(this) {
            // Another screen reporting a newly owned product triggers a fetch with the current
            // page value.
            vm.apiGetOwnedProduct()
        }

        // Empty state until the first response arrives
        ui.noResultView.show = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the KBus.subscribe in viewDidLoad, so the bus stops holding and calling this
        // fragment after it is destroyed.
        KBus.unsubscribe(this)
    }

    private fun subscribeOwnedProducts() {
        // Every emission first stops all four loading indicators; a null value is treated as a
        // failed request and a list as a page of results.
        vm.productsResponse.observe(this, Observer {

            ui.superRecyclerView.hideProgress()
            ui.superRecyclerView.hideMoreProgress()
            ui.superRecyclerView.setLoadingMore(false)
            ui.superRecyclerView.setRefreshing(false)

            if (it != null) {
                // display no result; an empty later page only ends paging
                ui.noResultView.show = it.isEmpty() && vm.page == 1

                // init setup adapter
                if (ui.superRecyclerView.adapter == null || vm.page == 1) {
                    vm.dataAdapter = ProductResultsAdapter(context!!, it)
                    ui.superRecyclerView.adapter = vm.dataAdapter

                    // setup view holder
                    vm.dataAdapter?.onClickImage?.subscribe { product ->
                        parentActivity?.let { parentActivity ->
                            val intent = Intent(parentActivity, ProductDetailsActivity::class.java)
                            intent.putExtra("product_id", product.product_id)
                            // A negative request code means no result is delivered back to the
                            // activity.
                            parentActivity.startActivityForResult(intent, -1, null)
                        }
                        parentActivity?.overridePushAnimation()
                    }

                    vm.dataAdapter?.onClickItem?.subscribe { product ->
                        parentActivity?.let { parentActivity ->
                            val intent = Intent(parentActivity, OwnedNoteActivity::class.java)
                            intent.putExtra("product_id", product.product_id)
                            intent.putExtra("product_name", product.product_name)
                            // OwnedNoteActivity receives the product's id, name and owned_info as
                            // extras.
                            intent.putExtra("owned_info", product.owned_info)
                            parentActivity.startActivityForResult(intent, -1, null)
                            parentActivity.overridePushAnimation()
                        }
                    }

                    vm.dataAdapter?.onClickedRatingBox?.subscribe {
                        parentActivity?.let {
                            // The URL comes through a safe call, so it is null when
                            // OSGlobal.copywritings is null.
                            it.openURL(OSGlobal.copywritings?.methodologies_url)
                        }
                    }

                    // add swipe to delete function
                    object: SwipeToDeleteCallback(context!!) {

                        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                            // The product is looked up from the adapter's items at swipe time; the
                            // row is not removed here but only once removedResponse emits.
                            val adapter = ui.superRecyclerView.adapter as ProductResultsAdapter
                            val product = adapter.items[viewHolder!!.adapterPosition]

                            // delete
                            vm.apiDeleteProduct(product)
                        }

                    }.also {
                        val itemTouchHelper = ItemTouchHelper(it)
                        // Attached to the inner RecyclerView, not to the wrapper that holds the
                        // adapter.
                        itemTouchHelper.attachToRecyclerView(ui.superRecyclerView.recyclerView)
                    }
                }
                else {
                    // add new items
                    vm.dataAdapter?.let { dataAdapter ->
                        // have old items
                        val currentList = vm.dataAdapter!!.items
                        // Existing items first, then the new page: 20 loaded plus a page of 20
                        // gives 40.
                        val newList = mutableListOf<OSProduct>().apply {
                            currentList.map { add(it) }
                            it.map { add(it) }
                        }

                        // Replaced with a new read-only list instead of changing the old one in
                        // place.
                        dataAdapter.items = newList.toList()
                    }
                }

                ui.superRecyclerView.adapter.notifyDataSetChanged()
                // A page shorter than OSGlobal.itemPerPage marks the end; if it were 20, a
                // response of 7 sets hasReachEnd.
                if (it.size < OSGlobal.itemPerPage) hasReachEnd = true

                if (it.isNotEmpty() && vm.page == 1) {
                    // Tutorial
                    Handler().postDelayed({
                        // The 500 ms delay lets the RecyclerView lay out rows after
                        // notifyDataSetChanged, because showTutorial copies the first row.
                        showTutorial()
                    }, 500)
                }
            }
            else {
                // show no result
                if (vm.page == 1 && vm.dataAdapter?.items?.size == 0) ui.noResultView.show = true

                // Network error
                parentActivity?.showNetworkErrorWithRetry {
                    // Retry calls the fetch again with the unchanged page value.
                    vm.apiGetOwnedProduct()
                }
            }
        })
    }

    private fun subscribeDeletedProduct() {
        // Emits the deleted product; remove drops the first item equal to it, and if none matches
        // the list stays the same but is still refreshed and the badge event is still posted.
        vm.removedResponse.observe(this, Observer {
            // refresh the UI
            val adapter = ui.superRecyclerView.adapter as ProductResultsAdapter
            adapter.items.toMutableList().apply {
                remove(it)
            }.also {
                adapter.items = it
            }
            ui.superRecyclerView.adapter.notifyDataSetChanged()

            // post event
            KBus.post(ShouldFetchBadgeEvent())
        })
    }

    /**
     * Builds the overlay only when it has not been recorded as shown and at least one row exists;
     * it is marked as shown as soon as it is added.
     */
    private fun showTutorial() {
        // Check state
        if (vm.haveShownTutorial(
                activity?.let { PreferenceManager.getDefaultSharedPreferences(it) },
                "tutorial_owned_product"
            )
        ) return
        // No row laid out (the tab is behind another screen): the overlay waits for a later load
        if (ui.superRecyclerView.recyclerView.childCount == 0) return

        // Show up tutorial here
        (activity as? BaseActivity)?.getRootView()?.apply {
            // Kept so the OK button can remove the overlay from the root it was added to.
            val parentView = this

            relativeLayout {

                layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)

                backgroundColor = c(R.color.black_80)
                // The high elevation draws the overlay above the root's other children.
                elevation = 90f

                // Swallow touches so the list underneath stays inactive
                click {

                }


                // Get the first view in our recycler view
                val forgeView = ((ui.superRecyclerView.findViewById<SwipeRefreshLayout>(R.id.ptr_layout).getChildAt(0) as RecyclerView).getChildAt(0) as ViewGroup).getChildAt(0) as CardView
                // A snapshot of the card at its current size, drawn above the dim layer so the row
                // looks highlighted.
                val forgeBitmap = Bitmap.createBitmap(forgeView.width, forgeView.height, Bitmap.Config.ARGB_8888)
                val forgeCanvas = Canvas(forgeBitmap)
                forgeView.draw(forgeCanvas)
                val forgeImageView = imageView {
                    id = View.generateViewId()
                    setImageBitmap(forgeBitmap)
                }.lparams {
                    val forgeRect = Rect()
                    // The card's on-screen visible rectangle gives the margins that place the copy
                    // where the card appears.
                    forgeView.getGlobalVisibleRect(forgeRect)

                    leftMargin = forgeRect.left
                    topMargin = forgeRect.top
                }

                // Days to expire
                imageView {
                    setImageResource(R.drawable.icon_expire_soon)
                }.lparams {
                    // Aligned to the copy's bottom-right corner, inset 13.4 by 13.1 dp.
                    sameRight(forgeImageView)
                    sameBottom(forgeImageView)
                    width = dip(24)
                    rightMargin = dip(13.4f)
                    bottomMargin = dip(13.1f)
                }

                // Icon border
                view {
                    // An oval with only a 2 dp stroke draws a ring around the expiry icon.
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        gradientType = GradientDrawable.LINEAR_GRADIENT
                        setStroke(dip(2), c(R.color.soft_blue))
                    }
                }.lparams(dip(42), dip(42)) {
                    sameRight(forgeImageView)
                    sameBottom(forgeImageView)
                    rightMargin = dip(5)
                    bottomMargin = dip(4)
                }

                // Description - Expire In 4 Days
                textView {
                    typeface = semiBold
                    textSize = 13f
                    textColorResource = R.color.black_26
                    gravity = Gravity.CENTER
                    setBackgroundResource(R.drawable.graphic_pop_up_background_right)
                    // The {days} placeholder gets a fixed sample value for the demo.
                    text = s(R.string.expire_in_days).replace("{days}", "4")
                }.lparams(dip(137), dip(47)) {
                    sameRight(forgeImageView)
                    below(forgeImageView)
                }

                // Touch point icon
                imageView {
                    setImageResource(R.drawable.icon_tutorial_touch_point)
                }.lparams {
                    sameBottom(forgeImageView)
                    sameLeft(forgeImageView)
                    bottomMargin = dip(14)
                    leftMargin = dip(42)
                }

                // View product details
                val pointerPreviewImageView = imageView {
                    id = View.generateViewId()
                    setImageResource(R.drawable.icon_tutorial_owned_product_view_product_details)
                }.lparams {
                    bottomOf(forgeImageView)
                    sameLeft(forgeImageView)
                    topMargin = dip(11)
                    leftMargin = dip(18)
                }

                textView {
                    typeface = regular
                    textSize = 13f
                    textColor = c(R.color.white)
                    gravity = Gravity.CENTER_HORIZONTAL
                    setText(R.string.tutorial_owned_product_view_product_detail)
                }.lparams {
                    bottomOf(pointerPreviewImageView)
                    topMargin = dip(5)
                    // English text gets an 8 dp left margin, any other language 28 dp.
                    leftMargin = if (OSUserManager.getUserLanguage() == "en") dip(8) else dip(28)
                }

                // Edit notes
                val pointerPreviewImageViewEditNote = imageView {
                    id = View.generateViewId()
                    setImageResource(R.drawable.icon_tutorial_owned_product_edit_notes)
                }.lparams {
                    bottomOf(forgeImageView)
                    sameLeft(forgeImageView)
                    // The negative margin pulls the icon up 14 dp so it overlaps the card's lower
                    // edge.
                    topMargin = -dip(14)
                    leftMargin = dip(162)
                }

                textView {
                    typeface = regular
                    textSize = 13f
                    textColor = c(R.color.white)
                    gravity = Gravity.CENTER_HORIZONTAL
                    setText(R.string.tutorial_owned_product_edit_note)
                }.lparams {
                    bottomOf(pointerPreviewImageViewEditNote)
                    topMargin = dip(2)
                    leftMargin = dip(171)
                }

                // Ok got it
                val okBtn = ankoView({ OSButton(it, OSButton.ButtonType.normal) }, theme = 0) {
                    id = View.generateViewId()
                    background = d(R.drawable._shape_filled_gradient_button)
                    text = s(R.string.ok_got_it)
                    titleView.typeface = semiBold
                    titleView.textSize = 16f
                    titleView.textColor = c(R.color.white)
                    titleView.setAllCaps(true)

                    click {
                        // this@relativeLayout is the overlay itself, so the whole tutorial is
                        // removed in one step.
                        parentView.removeView(this@relativeLayout)
                    }
                }.lparams(dip(163), dip(42)) {
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    bottomMargin = dip(38)
                }

                // Swipe to the left
                imageView {
                    setImageResource(R.drawable.icon_tutorial_owned_product_swipe_left)
                }.lparams {
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    // The image and the text below are both placed above the button, with 12 dp
                    // and 35 dp bottom margins so they stack.
                    topOf(okBtn)
                    bottomMargin = dip(12)
                }
                textView {
                    typeface = regular
                    textSize = 13f
                    textColor = c(R.color.white)
                    gravity = Gravity.CENTER_HORIZONTAL
                    setText(R.string.tutorial_owned_product_swipe_left)
                }.lparams {
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    topOf(okBtn)
                    bottomMargin = dip(35)
                }
            }.also {
                // Saving state into the storage
                vm.setHaveShownTutorial(
                    activity?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.edit(),
                    "tutorial_owned_product"
                )
            }
        }
    }
}
