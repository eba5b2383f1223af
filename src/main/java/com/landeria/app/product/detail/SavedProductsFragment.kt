/*
 * Shows a paged list of saved products, driven by SavedProductsViewModel. Responses on
 * productsResponse build a fresh adapter for page one and wire its click streams, append later
 * pages, and set hasReachEnd when a page comes back short. Pull-to-refresh, a sort change and a
 * ProductSavedEvent on KBus each reset the page and hasReachEnd. Swiping a row asks the view model
 * to delete it, and removedResponse then drops that item from the adapter.
 */
package com.landeria.app.product.detail

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View

import cafe.adriel.kbus.KBus

import com.landeria.app.base.BaseVmFragment
import com.landeria.app.misc.OSGlobal
import com.landeria.app.model.OSProduct
import com.landeria.app.model.ProductSavedEvent
import com.landeria.app.product.list.ProductResultsAdapter
import com.landeria.app.utils.SwipeToDeleteCallback
import com.landeria.app.utils.show

import org.jetbrains.anko.AnkoContext

class SavedProductsFragment : BaseVmFragment<SavedProductsViewModel>() {

    lateinit var ui: SavedProductsUI

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        // Runs before the observers below are attached, since they read vm.
        setupViewModel(SavedProductsViewModel::class.java)

        subscribeSavedProduct()
        subscribeDeletedProduct()

        ui.superRecyclerView.showProgress()

        vm.apiGetSavedProduct()

        // Pull-to-refresh restarts at page one, and clearing hasReachEnd lets load-more fire
        // again.
        ui.superRecyclerView.setRefreshListener {
            vm.resetPage()
            hasReachEnd = false
            vm.apiGetSavedProduct()
        }

        setupLoadMoreListener(ui.superRecyclerView) {
            vm.apiGetSavedProduct()
        }

        // A sort change resets paging and sets vm.sortBy, but no request is issued here.
        ui.sortBar.sortBy.observe(this, Observer<OSProduct.Sorting> { sorting ->
            vm.resetPage()
            hasReachEnd = false
            vm.sortBy = sorting!!
        })

        // Reloads from page one when a ProductSavedEvent is posted. The subscription is keyed on
        // this fragment and released in onDestroy.
        KBus.subscribe<ProductSavedEvent>(this) {
            vm.resetPage()
            hasReachEnd = false
            vm.apiGetSavedProduct()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        KBus.unsubscribe(this)
    }

    override fun setupUI(): View =
        SavedProductsUI().also { ui = it }.createView(AnkoContext.create(context!!, this, false))

    private fun subscribeSavedProduct() {
        vm.productsResponse.observe(this, Observer<List<OSProduct>> {
            // Every response, success or failure, first clears all loading indicators.
            ui.superRecyclerView.hideProgress()
            ui.superRecyclerView.hideMoreProgress()
            ui.superRecyclerView.isLoadingMore = false
            ui.superRecyclerView.setRefreshing(false)

            // A null value marks a failed request. An empty first page is a valid result and shows
            // the no-result view.
            if (it != null) {

                // An empty page one shows the no-result view. An empty page three leaves it
                // hidden, and hasReachEnd is set below.
                ui.noResultView.show = it.isEmpty() && vm.page == 1

                // Page one, or having no adapter yet, replaces the list instead of appending to
                // it, so refresh and sort start clean.
                if (ui.superRecyclerView.adapter == null || vm.page == 1) {

                    vm.dataAdapter = ProductResultsAdapter(context!!, it)
                    ui.superRecyclerView.adapter = vm.dataAdapter

                    // Image and row clicks both open ProductDetailsActivity with the product_id
                    // extra.
                    vm.dataAdapter?.onClickImage
                        ?.subscribe { product ->
                            parentActivity?.run {
                                val intent = Intent(this, ProductDetailsActivity::class.java)
                                intent.putExtra("product_id", product.product_id)
                                startActivityForResult(intent, -1, null)
                            }
                            parentActivity?.overridePushAnimation()
                        }

                    vm.dataAdapter?.onClickItem
                        ?.subscribe { product ->
                            parentActivity?.run {
                                val intent = Intent(this, ProductDetailsActivity::class.java)
                                intent.putExtra("product_id", product.product_id)
                                startActivityForResult(intent, -1, null)
                            }
                            parentActivity?.overridePushAnimation()
                        }

                    vm.dataAdapter?.onClickedRatingBox
                        ?.subscribe { _ ->
                            parentActivity?.openURL(OSGlobal.copywritings?.methodologies_url)
                        }
                } else {
                    // Append the newly loaded page to the items already shown
                    vm.dataAdapter?.let { adapter ->
                        val items = vm.dataAdapter!!.items
                        // Old items come first, then the new page; for example, 20 shown plus 20
                        // loaded gives 40.
                        val newItems = ArrayList<OSProduct>()
                        items.map { item -> newItems.add(item) }
                        it.map { product -> newItems.add(product) }
                        adapter.items = newItems.toList()
                    }
                }

                // A swipe looks up the product at the row's adapter position and passes it to
                // vm.apiDeleteProduct. The row leaves the list only when removedResponse reports
                // back.
                val swipeHandler = object : SwipeToDeleteCallback(context!!) {
                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                        val adapter = ui.superRecyclerView.adapter as ProductResultsAdapter
                        val product = adapter.items[viewHolder!!.adapterPosition]
                        vm.apiDeleteProduct(product)
                    }
                }

                val itemTouchHelper = ItemTouchHelper(swipeHandler)
                itemTouchHelper.attachToRecyclerView(ui.superRecyclerView.recyclerView)

                // If itemPerPage were 20, a page of 13 items would end paging, while a full page
                // of 20 keeps load-more enabled.
                if (it.size < OSGlobal.itemPerPage) {
                    hasReachEnd = true
                }
            } else {
                // On failure only page one shows the no-result view; later pages keep what is
                // displayed.
                if (vm.page == 1) {
                    ui.noResultView.show = true
                }
                parentActivity?.showNetworkErrorWithRetry {
                    vm.apiGetSavedProduct()
                }
            }
        })
    }

    private fun subscribeDeletedProduct() {
        vm.removedResponse.observe(this, Observer<OSProduct> {
            // Removes the first item equal to the deleted product and shows the no-result view
            // once the list is empty.
            val adapter = ui.superRecyclerView.adapter as ProductResultsAdapter

            val list = adapter.items.toMutableList()
            list.remove(it)
            adapter.items = list

            ui.superRecyclerView.adapter.notifyDataSetChanged()

            if (adapter.items.size == 0) {
                ui.noResultView.show = true
            }
        })
    }
}
