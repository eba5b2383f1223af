/*
 * A fragment that shows a paged product list for the current keyword and, once, a tutorial overlay
 * over it. viewDidLoad creates the view model, asks it for the first page and wires
 * pull-to-refresh and load-more to the same vm.apiLoadProducts call. subscribeProducts turns every
 * response into adapter updates: page 1 replaces the adapter, later pages are appended, and a null
 * response offers a network retry. After a non-empty first page, showTutorial snapshots the first
 * product card and draws a dimmed overlay with a fake menu on the activity root view, then records
 * in shared preferences that it was shown.
 */
package com.landeria.app.home.product

import android.arch.lifecycle.Observer
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.base.BaseVmFragment
import com.landeria.app.home.main.HomeFragment
import com.landeria.app.misc.OSGlobal
import com.landeria.app.model.OSProduct
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.product.list.ProductResultsAdapter
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.s
import com.landeria.app.utils.click
import com.landeria.app.utils.bold
import com.landeria.app.utils.bryantMedium
import com.landeria.app.utils.semiBold
import com.landeria.app.views.OSButton

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.above
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageBitmap
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sameBottom
import org.jetbrains.anko.sameRight
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class HomeProductFragment : BaseVmFragment<HomeProductViewModel>() {

    /**
     * Search keyword handed to the view model in viewDidLoad, so it must be set before the
     * fragment's view is loaded.
     */
    var keyword: String? = null
    var homeFragment: HomeFragment ?= null

    /**
     * Assigned in setupUI; viewDidLoad and the observer read it, so setupUI must have run first.
     */
    lateinit var ui: HomeProductUI

    /**
     * setupViewModel has to run before any vm access, and vm.keyword has to be set before the
     * first apiLoadProducts call.
     */
    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        setupViewModel(HomeProductViewModel::class.java)
        vm.keyword = keyword
        vm.apiLoadProducts()
        // Both the initial and the load-more spinners stay visible until the first response
        // reaches the observer, which hides them.
        ui.superRecyclerView.showProgress()
        ui.superRecyclerView.showMoreProgress()

        // Clearing hasReachEnd lets load-more fire again after a refresh; the observer then
        // rebuilds the adapter only if vm.page is 1.
        ui.superRecyclerView.setRefreshListener() {
            vm.resetPage()
            hasReachEnd = false
            vm.apiLoadProducts()
        }
        setupLoadMoreListener(ui.superRecyclerView) {
            vm.apiLoadProducts()
        }

        ui.categoryButton.onClick {
            homeFragment?.switchPage(HomeFragment.HomeMenuPage.CATEGORY)
        }

        subscribeProducts()
    }

    override fun setupUI(): View {
        ui = HomeProductUI()
        return ui.createView(AnkoContext.create(context!!, this, false))
    }

    /**
     * Each emission of productsResponse is one page of results, or null when the request failed.
     */
    private fun subscribeProducts() {
        vm.productsResponse.observe(this, Observer<List<OSProduct>?> {
            // Every response, good or failed, clears all loading indicators and the load-more
            // flag, so no spinner stays stuck.
            ui.superRecyclerView.hideProgress()
            ui.superRecyclerView.hideMoreProgress()
            ui.superRecyclerView.isLoadingMore = false
            ui.superRecyclerView.setRefreshing(false)

            // The empty-result message is shown only when the first page itself is empty; an empty
            // later page just means the list has ended.
            it?.let { products ->
                homeFragment?.ui!!.showNoResult(
                        products.isEmpty() && vm.page == 1,
                        true,
                        s(R.string.description_product_nothing_matched_your_search)
                )

                // A new adapter is built for the first page or when none is attached, and its
                // click stream is subscribed only then, so an appended page never adds a second
                // click handler.
                if (ui.superRecyclerView.adapter == null || vm.page == 1) {
                    vm.dataAdapter = ProductResultsAdapter(context!!, products)
                    ui.superRecyclerView.adapter = vm.dataAdapter
                    vm.dataAdapter?.onClickItem?.subscribe { product ->
                        parentActivity?.let { activity ->
                            val intent = Intent(activity, ProductDetailsActivity::class.java)
                            intent.putExtra("product_id", product.product_id)
                            // A negative request code means no result is delivered back to
                            // onActivityResult.
                            activity.startActivityForResult(intent, -1, null)
                        }

                        parentActivity?.overridePushAnimation()
                    }
                }
                else {
                    // Appends the new page to a copy of the current items; for example, 20 shown
                    // items plus a page of 20 give a list of 40.
                    vm.dataAdapter?.let { adapter ->
                        val allItems = adapter.items

                        val items = arrayListOf<OSProduct>()
                        allItems.map {
                            items.add(it)
                        }
                        products.map {
                            items.add(it)
                        }

                        adapter.items = items.toList()
                    }
                }

                // Called after both the replace and the append paths, so the list redraws either
                // way.
                vm.dataAdapter?.notifyDataSetChanged()

                // A short page marks the end; for example, with itemPerPage 20, a page of 12 sets
                // hasReachEnd and stops further load-more calls.
                if (products.size < OSGlobal.itemPerPage) {
                    hasReachEnd = true
                }

                // The delay gives the RecyclerView time to lay out its rows, because showTutorial
                // reads the first rendered card view.
                if (products.isNotEmpty() && vm.page == 1) {
                    Handler().postDelayed(
                            {
                                showTutorial()
                            },
                            500
                    )
                }

            } ?: run {
                // A null list is treated as a failed request, and retry loads the same page again.
                parentActivity?.showNetworkErrorWithRetry() {
                    vm.apiLoadProducts()
                }
            }
        })
    }

    // ---------------------
    // Tutorial Overlay
    // ---------------------
    internal fun showTutorial() {
        // don't show it again if it has already been shown
        val preference = activity?.let { PreferenceManager.getDefaultSharedPreferences(it) }
        // Returns early when the preference flag for this key is already set, so the overlay
        // appears only once.
        if (vm.haveShownTutorial(preference, "tutorial_home_product")) {
            return
        }
        // card of the first item in the product list
        val cardView = (((ui.superRecyclerView.findViewById<SwipeRefreshLayout>(R.id.ptr_layout)).getChildAt(0) as RecyclerView).getChildAt(0) as ViewGroup).getChildAt(0) as CardView

        // The card lookup walks child index 0 of ptr_layout, then of the RecyclerView, then of the
        // row, so it needs the first row to be laid out. If the activity is not a BaseActivity, or
        // has no root view, nothing is drawn and the flag is not saved.
        val rootView = ((activity as? BaseActivity)?.getRootView())
        rootView?.let {
            it.relativeLayout() {
                layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
                // The semi-opaque layer is raised with a high elevation, and its empty click
                // handler swallows taps so the content below cannot be used.
                backgroundColor = c(R.color.black_80)
                elevation = 90f
                click {
                }
                val okButton = ankoView({ OSButton(it, OSButton.ButtonType.normal) }, theme = 0) {
                    id = View.generateViewId()
                    background = d(R.drawable._shape_filled_gradient_button)
                    text = s(R.string.ok_got_it)
                    titleView.typeface = semiBold
                    titleView.textSize = 16f
                    titleView.textColor = c(R.color.white)
                    titleView.setAllCaps(true)
                    // Removing the overlay layout from the root view is the only way to close the
                    // tutorial.
                    click {
                        rootView.removeView(this@relativeLayout)
                    }
                }.lparams(dip(163), dip(42)) {
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    topMargin = dip(70)
                }

                textView() {
                    typeface = bold
                    textSize = 15f
                    textColor = c(R.color.white)
                    setText(R.string.tutorial_home_product_desc)
                }.lparams() {
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    below(okButton)
                    setMargins(0, dip(17), 0, 0)
                }

                // Snapshot of the first product card
                val cardViewBitmap = Bitmap.createBitmap(cardView.width, cardView.height, Bitmap.Config.ARGB_8888)
                // The bitmap is filled with the card's background, or with white when it has none,
                // before the card draws itself, so transparent areas do not show the dark layer
                // through.
                val cardViewCanvas = Canvas(cardViewBitmap)
                val cardViewDrawable = cardView.background
                if (cardViewDrawable != null)
                    cardViewDrawable.draw(cardViewCanvas)
                else
                    cardViewCanvas.drawColor(Color.WHITE)
                cardView.draw(cardViewCanvas)

                val cardViewImageView = imageView() {
                    id = View.generateViewId()
                    imageBitmap = cardViewBitmap
                }.lparams() {
                    // getGlobalVisibleRect gives the card's on-screen coordinates; used as
                    // margins, they place the snapshot over the real card so it looks lit through
                    // the dim layer.
                    val cardViewFrame = Rect()
                    cardView.getGlobalVisibleRect(cardViewFrame)
                    leftMargin = cardViewFrame.left
                    topMargin = cardViewFrame.top
                }

                imageView() {
                    imageResource = R.drawable.icon_tutorial_finger
                }.lparams() {
                    // The finger icon is aligned to the snapshot's bottom-right corner; the
                    // negative bottom margin lets it hang 26dp below the card.
                    sameBottom(cardViewImageView)
                    sameRight(cardViewImageView)
                    bottomMargin = dip(-26)
                    rightMargin = dip(84)
                }

                // A column anchored at the bottom right holds a large product button with three
                // labelled entries stacked above it: health directly above the button, chemical
                // above health, and product at the top.
                relativeLayout() {
                    val productMenuIcon = imageView() {
                        id = View.generateViewId()
                        background = null
                        imageResource = R.drawable.btn_menu_product
                    }.lparams() {
                        width = dip(76)
                        height = dip(76)
                        rightMargin = dip(4)
                        bottomMargin = dip(65)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    }

                    // Health
                    val healthLayout = relativeLayout() {
                        id = View.generateViewId()
                        val healthIcon = imageView() {
                            id = View.generateViewId()
                            background = null
                            imageResource = R.drawable.btn_menu_health
                        }.lparams() {
                            width = dip(56)
                            height = dip(56)
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        }

                        textView() {
                            typeface = bryantMedium
                            textSize = 17.3f
                            textColor = c(R.color.white)
                            setText(R.string.health_condition_database)
                        }.lparams() {
                            leftOf(healthIcon)
                            horizontalMargin = dip(7)
                            addRule(RelativeLayout.CENTER_VERTICAL)
                        }
                    }.lparams(matchParent, wrapContent) {
                        above(productMenuIcon)
                        sameRight(productMenuIcon)
                        bottomMargin = dip(5)
                        rightMargin = dip(10)
                    }

                    // Chemical
                    val chemicalLayout = relativeLayout() {
                        id = View.generateViewId()
                        val chemicalIcon = imageView() {
                            id = View.generateViewId()
                            background = null
                            imageResource = R.drawable.btn_menu_ingredient
                        }.lparams() {
                            width = dip(56)
                            height = dip(56)
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        }

                        textView() {
                            typeface = bryantMedium
                            textSize = 17.3f
                            textColor = c(R.color.white)
                            setText(R.string.chemical_databsae)
                        }.lparams() {
                            leftOf(chemicalIcon)
                            horizontalMargin = dip(7)
                            addRule(RelativeLayout.CENTER_VERTICAL)
                        }
                    }.lparams(matchParent, wrapContent) {
                        above(healthLayout)
                        sameRight(productMenuIcon)
                        bottomMargin = dip(5)
                        rightMargin = dip(10)
                    }

                    // Product
                    relativeLayout() {
                        val productIcon = imageView() {
                            id = View.generateViewId()
                            background = null
                            imageResource = R.drawable.btn_menu_product
                        }.lparams() {
                            width = dip(56)
                            height = dip(56)
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        }

                        textView() {
                            typeface = bryantMedium
                            textSize = 17.3f
                            textColor = c(R.color.white)
                            setText(R.string.product_database)
                        }.lparams() {
                            leftOf(productIcon)
                            horizontalMargin = dip(7)
                            addRule(RelativeLayout.CENTER_VERTICAL)
                        }
                    }.lparams(matchParent, wrapContent) {
                        above(chemicalLayout)
                        sameRight(productMenuIcon)
                        bottomMargin = dip(5)
                        rightMargin = dip(10)
                    }

                }.lparams(wrapContent, matchParent) {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
            }

            // Remember that the tutorial has been shown
            vm.setHaveShownTutorial(preference?.edit(), "tutorial_home_product")
        }
    }
}
