/*
 * Shows the products of one category that is passed in the launching intent, loading them page by
 * page through the view model. Pull to refresh, clearing or submitting the search field, and
 * changing the sort order each update the view model's filters, reset paging and clear hasReachEnd
 * before calling apiSearchProducts again. Results arrive through the observed productsResponse:
 * the first page rebuilds the adapter, later pages are appended, and a short page stops further
 * loading. Tapping a product opens its details, and the contribute button opens product creation.
 */
package com.landeria.app.product.list

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.KeyEvent
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.model.OSCategory
import com.landeria.app.product.create.ProductCreateActivity
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.utils.show
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.setContentView

class ProductResultsActivity : BaseVmActivity<ProductResultsViewModel>() {

    /**
     * Assigned in setupUI, which must therefore run before viewDidLoad reads any view through it.
     */
    lateinit var ui: ProductResultsUI

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        // Must come before subscribeProducts and every other use of vm below, since they all read
        // the view model it sets up.
        setupViewModel(ProductResultsViewModel::class.java)
        subscribeProducts()

        // The launching intent must carry a "category" extra. If it is missing, the cast of the
        // null extra throws.
        val category = this.intent.getParcelableExtra("category") as OSCategory

        vm.categoryId = category.id

        ui.nav.title = category.name

        vm.apiSearchProducts()

        // Resetting the page and hasReachEnd together lets load-more work again after a refresh
        // that follows a list end.
        ui.superRecyclerView.setRefreshListener {
            vm.resetPage()
            hasReachEnd = false
            vm.apiSearchProducts()
        }
        ui.searchBar.clearButton.onClick {
            ui.searchBar.searchField.setText(null)
            vm.keyword = null
            vm.resetPage()
            hasReachEnd = false
            vm.apiSearchProducts()
        }

        setupLoadMoreListener(ui.superRecyclerView) {
            vm.apiSearchProducts()
        }

        ui.contributeButton.onClick {
            // request code -1: no result is expected back
            startActivityForResult(Intent(this@ProductResultsActivity, ProductCreateActivity::class.java), -1, null)
            overridePushAnimation()
        }
    }

    override fun setupUI() {
        super.setupUI()

        ui = ProductResultsUI()
        ui.setContentView(this)
        // Assumes the sort bar never emits null, because of the non-null assertion.
        ui.sortBar.sortBy.observe(this, Observer {
            vm.sortBy = it!!
            vm.resetPage()
            hasReachEnd = false
            vm.apiSearchProducts()
        })
        ui.searchBar.speechButton.onClick {
            askSpeechInput()
        }

        val searchField = ui.searchBar.searchField

        searchField.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                dismissKeyboard()
                vm.resetPage()
                hasReachEnd = false

                // Whitespace-only text passes this check and becomes an empty keyword after trim,
                // not null.
                if (searchField.text.isNotEmpty()) {
                    vm.keyword = searchField.text.toString().trim()
                } else {
                    vm.keyword = null
                }

                vm.apiSearchProducts()
            }
            // Returning false leaves the key event unconsumed, so the field still gets its default
            // handling.
            false
        }
    }

    private fun subscribeProducts() {
        vm.productsResponse.observe(this, Observer {
            ui.superRecyclerView.hideProgress()
            ui.superRecyclerView.hideMoreProgress()
            ui.superRecyclerView.setLoadingMore(false)
            ui.superRecyclerView.setRefreshing(false)

            if (it != null) {
                // The first page, or a state with no adapter yet, replaces the list. The no-result
                // view appears only when that first page is empty.
                if (ui.superRecyclerView.adapter == null || vm.page == 1) {
                    ui.noResultView.show = it.isEmpty()

                    vm.dataAdapter = ProductResultsAdapter(this, it)
                    ui.superRecyclerView.setAdapter(vm.dataAdapter)

                    vm.dataAdapter?.onClickItem?.subscribe { product ->
                        val intent = Intent(this, ProductDetailsActivity::class.java)
                        intent.putExtra("product_id", product.product_id)
                        startActivityForResult(intent, -1, null)
                        overridePushAnimation()
                    }

                } else {
                    val dataAdapter = vm.dataAdapter
                    // For later pages, plus builds a new list of the old items followed by the new
                    // page, which becomes the adapter's items.
                    dataAdapter?.items = dataAdapter!!.items.plus(it)
                }

                vm.dataAdapter?.notifyDataSetChanged()

                // A page smaller than the page size is taken as the last one. With a page size of
                // 20, a response of 12 items sets hasReachEnd and stops further load-more calls.
                if (it.size < OSGlobal.itemPerPage) {
                    hasReachEnd = true
                }
            } else {
                // A null response is treated as a failure, and retry requests the same page again.
                showNetworkErrorWithRetry {
                    vm.apiSearchProducts()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_SPEECH_INPUT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val result = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)

                if (result != null) {
                    // Takes the first recognised phrase. This only fills the field, and a search
                    // starts when Enter is pressed.
                    ui.searchBar.searchField.setText(result[0])
                }
            }
        }
    }

}
