/*
 * Shows paged ingredient search results for a keyword and opens a detail screen for a tapped row.
 * The initial load, pull-to-refresh, load-more and error retry all call vm.apiSearchIngredients.
 * Each result returns through the view model's LiveData to one observer, which rebuilds the
 * adapter for page 1 or appends later pages.
 */
package com.landeria.app.home.product

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import com.landeria.app.base.BaseVmFragment
import com.landeria.app.home.main.HomeFragment
import com.landeria.app.ingredient.IngredientDetailActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.share.ResultRowAdapter
import org.jetbrains.anko.AnkoContext

class HomeIngredientFragment : BaseVmFragment<HomeIngredientViewModel>() {

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        setupViewModel(HomeIngredientViewModel::class.java)

        // The keyword is copied once here, so it must be set on the fragment before viewDidLoad
        // runs.
        vm.keyword = keyword
        vm.apiSearchIngredients()

        ui.superRecyclerView.setRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Resetting first makes the response take the page-1 path, which replaces the list
                // rather than appending to it.
                vm.resetPage()
                hasReachEnd = false
                vm.apiSearchIngredients()
            }
        })

        setupLoadMoreListener(ui.superRecyclerView) {
            vm.apiSearchIngredients()
        }

        subscribeIngredients()
    }

    override fun setupUI(): View {
        ui = HomeIngredientUI()
        return ui.createView(AnkoContext.create(context!!, this))
    }

    private fun subscribeIngredients() {
        vm.ingredientsResponse.observe(this, Observer { ingredients ->
            ui.superRecyclerView.hideProgress()
            ui.superRecyclerView.hideMoreProgress()
            ui.superRecyclerView.isLoadingMore = false
            ui.superRecyclerView.setRefreshing(false)

            if (ingredients != null) {
                // The no-result view shows only for an empty first page; an empty later page
                // leaves the list as it is.
                homeFragment?.ui!!.showNoResult(ingredients.isEmpty() && vm.page == 1)
                if (ui.superRecyclerView.adapter != null && vm.page != 1) {
                    // Replace dataset
                    vm.dataAdapter?.let {
                        // Appends onto a copy of the current items and assigns the combined list
                        // back, e.g. 20 shown plus 7 new gives 27.
                        it.items = it.items.toMutableList().apply {
                            this.addAll(ingredients)
                        }.toList()
                    }
                } else {
                    vm.dataAdapter = ResultRowAdapter(context!!, ingredients)

                    ui.superRecyclerView.adapter = vm.dataAdapter

                    // Each new adapter gets its own click subscription, which opens
                    // IngredientDetailActivity with the row's ingredient_id as an extra.
                    vm.dataAdapter?.onClickItem?.subscribe {
                        parentActivity?.run {
                            val intent = Intent(this, IngredientDetailActivity::class.java)
                            intent.putExtra("ingredient_id", it.ingredient_id)
                            startActivityForResult(intent, -1, null)
                            parentActivity?.overridePushAnimation()
                        }
                    }
                }

                vm.dataAdapter?.notifyDataSetChanged()

                // A page shorter than OSGlobal.itemPerPage counts as the last one; refresh clears
                // this flag again.
                if (ingredients.size < OSGlobal.itemPerPage) {
                    hasReachEnd = true
                }
            } else {
                // Show error here
                parentActivity?.showNetworkErrorWithRetry {
                    // Retry repeats the request for the current page.
                    vm.apiSearchIngredients()
                }
            }
        })
    }

    lateinit var ui: HomeIngredientUI

    var keyword: String? = null

    var homeFragment: HomeFragment? = null
}
