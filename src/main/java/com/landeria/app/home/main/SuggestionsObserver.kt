/*
 * Renders health condition search results in the home fragment's suggestion list. Each update
 * first clears every loading and refresh indicator. A non-null list on page 1 builds a new adapter
 * whose taps open the condition's product screen, while later pages append to the stored adapter.
 * A null list hides the suggestion list, shows the no-result state and offers a retry that repeats
 * the search with the current field text.
 */
package com.landeria.app.home.main

import android.arch.lifecycle.Observer
import android.content.Intent
import com.landeria.app.condition.HealthConditionProductActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.model.HealthConditionDefinition
import com.landeria.app.utils.gone
import com.landeria.app.utils.visible
import org.jetbrains.anko.runOnUiThread

class SuggestionsObserver(private val fragment: HomeFragment) : Observer<List<HealthConditionDefinition>> {

    override fun onChanged(suggestions: List<HealthConditionDefinition>?) {
        fragment.ui.superRecyclerView.hideProgress()
        fragment.ui.superRecyclerView.hideMoreProgress()
        fragment.ui.superRecyclerView.setLoadingMore(false)
        fragment.ui.superRecyclerView.setRefreshing(false)

        if (suggestions != null) {
            //Show RecyclerView
            fragment.ui.suggestSearchView.visible()
            //Show No Results
            fragment.ui.showNoResult(suggestions.isEmpty() && fragment.vm.page == 1)

            //Append the adapter with new data, or show a new one
            if (fragment.ui.superRecyclerView.adapter != null && fragment.vm.page != 1) {
                if (fragment.vm.healthSuggestAdapter != null) {
                    fragment.vm.healthSuggestAdapter!!.items = (
                            fragment.vm.healthSuggestAdapter!!.items.toMutableList() + suggestions
                    ).toList()
                }
            } else {
                val words = fragment.ui.searchBar.searchField.text.toString().trim()
                fragment.vm.healthSuggestAdapter = SuggestionAdapter(fragment.context!!, suggestions, words)
                fragment.ui.superRecyclerView.adapter = fragment.vm.healthSuggestAdapter
                // Each new adapter gets its own click subscription, which builds the intent from
                // the tapped item.
                fragment.vm.healthSuggestAdapter?.onClickItem?.subscribe { item ->
                    fragment.parentActivity?.let { activity ->
                        val intent = Intent(activity, HealthConditionProductActivity::class.java)
                        intent.apply(item.conditionIntentConfigurator())
                        activity.startActivityForResult(intent, -1, null)
                    }
                    fragment.parentActivity?.overridePushAnimation()
                }
            }
            fragment.vm.healthSuggestAdapter?.notifyDataSetChanged()

            // Check reaching of end
            if (suggestions.size < OSGlobal.itemPerPage)  fragment.hasReachEnd = true

            //Check if it's empty
            fragment.haveSuggestions = suggestions.isNotEmpty()
        } else {
            fragment.context!!.runOnUiThread {
                fragment.ui.suggestSearchView.gone()
                fragment.ui.showNoResult(true, false)
                fragment.haveSuggestions = false
            }
            fragment.parentActivity?.showNetworkErrorWithRetry {
                fragment.vm.apiSearchConditions(fragment.ui.searchBar.searchField.text.toString().trim())
            }
        }
    }

}
