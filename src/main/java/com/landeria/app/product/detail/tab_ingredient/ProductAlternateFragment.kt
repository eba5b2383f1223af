/*
 * Shows a paged list of alternative products for one product and opens a product's detail screen
 * when a row is tapped. Setting productId asks the view model for the current page, and loadMore
 * advances the page and asks again. Each list the view model posts either builds a new adapter or
 * is appended to the rows already shown. The adapter, page counters and the loading and hasEnded
 * flags live in the view model, and the fragment reads and updates them.
 */
package com.landeria.app.product.detail.tab_ingredient

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.landeria.app.base.BaseVmFragment
import com.landeria.app.misc.OSGlobal
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.product.list.ProductResultsAdapter
import com.landeria.app.views.ScrollDetectRecyclerView
import org.jetbrains.anko.AnkoContext

class ProductAlternateFragment : BaseVmFragment<ProductAlternateViewModel>(), ScrollDetectRecyclerView.TopAndBottomListener {
    lateinit var ui: ProductAlternateUI
    /**
     * The setter starts a request for the view model's current page, so the view model must
     * already exist when this is set, and the value must not be null.
     */
    var productId: Int? = null
        set(value) {
            field = value
            vm.apiSearchAlternateProducts(productId!!)
        }

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)
        setupViewModel(ProductAlternateViewModel::class.java)
        subscribeProducts()
        // Replaces the layout manager that ProductAlternateUI already set on the same list.
        ui.recyclerView.layoutManager = LinearLayoutManager(context)
    }

    override fun onResume() {
        super.onResume()
        // The list reports its scroll edges to this fragment only between onResume and onStop,
        // which clears the listener again.
        ui.recyclerView.topAndBottomListener = this
    }

    override fun onStop() {
        super.onStop()
        ui.recyclerView.topAndBottomListener = null
    }

    override fun setupUI(): View {
        ui = ProductAlternateUI()
        return ui.createView(AnkoContext.create(context!!, this))
    }

    /**
     * Does nothing while a request is running or after a short page has marked the end, so
     * repeated scroll events cannot skip pages or ask twice.
     */
    fun loadMore() {
        if (!vm.hasEnded && !vm.loading) {
            vm.nextPage()
            vm.apiSearchAlternateProducts(productId!!)
        }
    }

    private fun subscribeProducts() {
        vm.productsResponse.observe(this, Observer {
            it ?: return@Observer
            // Marks the page now shown; a failed request has already stepped page back, so the
            // page asked for next is the one that failed.
            vm.lastLoadedPage = vm.page

            // A page above 1 with no adapter on the list, such as a newly created view, also takes
            // this branch and keeps the view model's old rows instead of showing only this page.
            if (ui.recyclerView.adapter == null || vm.page == 1) {
                // first page load; a new view after later pages gets every row loaded so far
                vm.dataAdapter = ProductResultsAdapter(context!!, vm.dataAdapter?.items?.takeIf { vm.page != 1 } ?: it)
                ui.recyclerView.adapter = vm.dataAdapter
                vm.dataAdapter?.onClickItem?.subscribe { product ->
                    parentActivity?.let { activity ->
                        val intent = Intent(activity, ProductDetailsActivity::class.java).apply {
                            putExtra("product_id", product.product_id)
                        }
                        // A negative request code means no result comes back, so this acts like a
                        // plain start of the detail screen.
                        activity.startActivityForResult(intent, -1, null)
                    }
                    parentActivity?.overridePushAnimation()
                }

            } else {
                // append the next page to the existing items
                if (vm.dataAdapter == null) return@Observer
                // For example, 20 rows already shown plus a second page of 7 gives 27 rows.
                val newList = (vm.dataAdapter!!.items + it).toMutableList()
                vm.dataAdapter?.items = newList.toList()
            }

            // check if the products are less than 20 items
            // that means there is no more next page left
            if (it.size < OSGlobal.itemPerPage) {
                vm.hasEnded = true
            }

            // notify the data set change
            vm.dataAdapter?.notifyDataSetChanged()

        })
    }

}
