/*
 * Shows the top-level categories as a grid and opens the subcategory list for a tapped one. On
 * view load it creates the view model, requests categories with id 0 and observes the result. A
 * null result shows a retry prompt that requests again, while a list builds a fresh adapter whose
 * click stream starts the next screen.
 */
package com.landeria.app.home.category

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.landeria.app.base.BaseVmFragment
import com.landeria.app.home.main.HomeFragment
import com.landeria.app.share.CoverCategoryAdapter
import com.landeria.app.share.SubcategoryListActivity
import io.reactivex.functions.Consumer
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip

class HomeCategoryFragment : BaseVmFragment<HomeCategoryViewModel>() {

    lateinit var ui: HomeCategoryUI
    var isAtHomeView = false
    var homeFragment: HomeFragment? = null

    //region LifeCycle

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        setupViewModel(HomeCategoryViewModel::class.java)

        vm.apiLoadCategory(0)

        subscribeCategories()
    }

    //endregion

    //region UI

    override fun setupUI(): View {

        ui = HomeCategoryUI()
        val view = ui.createView(AnkoContext.create(context!!, this))

        // setPadding replaces all four values, so inside the home view the 10dp top and bottom
        // padding set in HomeCategoryUI become 0 on top and 75dp at the bottom.
        if (isAtHomeView) {
            ui.recyclerView.setPadding(0, 0, 0, requireActivity().dip(75))
        }

        return view
    }

    //endregion

    //region Data Bindings

    private fun subscribeCategories() {

        // With MVVM model, we just subscribe to the liveData in vm
        vm.categoriesResposne.observe(this, Observer {
            if (it == null) {
                parentActivity?.showNetworkErrorWithRetry {
                    vm.apiLoadCategory(0)
                }
            } else {
                val adapter = CoverCategoryAdapter(context!!, it)
                adapter.onClickItem.subscribe(Consumer { category ->
                    // Open the subcategory list for the selected category
                    parentActivity?.let { activity ->
                        val intent = Intent(activity, SubcategoryListActivity::class.java)
                        intent.putExtra("is_at_home_view", isAtHomeView)
                        intent.putExtra("category", category)
                        // A negative request code means no result is delivered back, so this acts
                        // as a plain start carrying the two extras above.
                        activity.startActivityForResult(intent, -1, null)
                    }
                    parentActivity?.overridePushAnimation()
                })

                ui.recyclerView.adapter = adapter
            }
        })
    }

    //endregion
}
