/*
 * Shows a paged list of products contributed by the current user, fetching each page through
 * ContributionHistoryViewModel and rendering it with ContributionHistoryUI. The ui field is
 * created in setupUI and must exist before viewDidLoad touches it. viewDidLoad wires
 * pull-to-refresh, load-more and item taps, then requests the first page. Every result comes back
 * through productsResponse: page 1 replaces the list, later pages are appended, and null shows a
 * retry prompt. A short page sets hasReachEnd.
 */
package com.landeria.app.profile.contributionHistory

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle

import com.landeria.app.base.BaseVmActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.model.OSProduct
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.product.list.ProductResultsAdapter
import com.landeria.app.product.owned.ownedNote.OwnedNoteActivity
import com.landeria.app.utils.show

import org.jetbrains.anko.setContentView

class ContributionHistoryActivity: BaseVmActivity<ContributionHistoryViewModel>() {


  lateinit var ui: ContributionHistoryUI
  /**
   * Starts empty; its items list is replaced as a whole on each response rather than changed in
   * place.
   */
  val adapter = ProductResultsAdapter(context = this, items = ArrayList<OSProduct>())


  // region LIFECYCLE

  override fun setupUI() {
    super.setupUI()
    ui = ContributionHistoryUI().apply { setContentView(this@ContributionHistoryActivity) }
    ui.superRecyclerView.setAdapter(adapter)
  }


  override fun viewDidLoad(savedInstanceState: Bundle?) {
    super.viewDidLoad(savedInstanceState)
    setupViewModel(ContributionHistoryViewModel::class.java)
    subscribeContributionHistory()


    // Refresh resets the view model's paging and clears hasReachEnd before refetching, so paging
    // can continue after the end was reached earlier.
    ui.superRecyclerView.setRefreshListener {
      vm.resetPage()
      hasReachEnd = false
      vm.apiContributionHistory()
    }
    setupLoadMoreListener(superRecyclerView = ui.superRecyclerView, onLoadMore = { vm.apiContributionHistory() })

    adapter.onClickItem
        .subscribe { product ->
          val intent = Intent(this, ProductDetailsActivity::class.java)
          intent.putExtra("product_id", product.product_id)
          // A negative request code means no result is delivered back to this activity, so this
          // behaves like a plain start.
          startActivityForResult(intent, -1, null)
        }

    adapter.onClickEdit
        .subscribe { product ->
          val intent = Intent(this, OwnedNoteActivity::class.java)
          intent.putExtra("product_id", product.product_id)
          intent.putExtra("product_name", product.product_name)
          intent.putExtra("owned_info", product.owned_info)
          startActivityForResult(intent, -1, null)
        }


    vm.apiContributionHistory()
  }

  // endregion



  fun subscribeContributionHistory() {
    vm.productsResponse
        .observe(this, Observer { products ->

          ui.superRecyclerView.hideProgress()
          ui.superRecyclerView.hideMoreProgress()
          ui.superRecyclerView.setLoadingMore(false)
          ui.superRecyclerView.setRefreshing(false)

          // Null covers both a non-200 status and a stream error from the view model.
          if (products == null) {
            showNetworkErrorWithRetry {
              vm.apiContributionHistory()
            }
          } else {


            // append to existing, if has page number

            if (vm.page == 1) {
              ui.noResultView.show = products.isEmpty()
              adapter.items = ArrayList(products)
            } else {
              // Copies the current items and reassigns them, because adapter.items is replaced
              // rather than mutated.
              val items = adapter.items.toMutableList()
              items.addAll(products)
              adapter.items = items
            }

            ui.superRecyclerView.adapter.notifyDataSetChanged()

            // If itemPerPage is 20, a page of 20 keeps paging open and a page of 7 marks the end.
            // A full final page costs one more request, which returns empty.
            val hasMorePage = products.size >= OSGlobal.itemPerPage
            if (!hasMorePage) {
              hasReachEnd = true
            }


          }
        })
  }

}
