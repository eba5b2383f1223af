package com.landeria.app.base

import android.arch.lifecycle.ViewModelProviders

import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.landeria.app.utils.log

import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

open class BaseVmFragment<T: BaseViewModel>: BaseFragment() {

    lateinit var vm: T
    /**
     * Set this once the last page has arrived. While it is true, scrolling to the end requests
     * nothing.
     */
    var hasReachEnd = false

    open fun setupViewModel(viewModelClass: Class<T>? = null) {
        // With a null class, vm is never assigned.
        if (viewModelClass != null) vm = ViewModelProviders.of(this).get(viewModelClass)
    }
    
    /**
     * Setup load more listener to implement load more when list scroll to the end,
     * [onLoadMore] will be executed when scroll reach the end of list, page will be calculated automatically,
     * load more event will be ignored when [hasReachEnd] is true
     */
    fun setupLoadMoreListener(superRecyclerView: SuperRecyclerView, onLoadMore: () -> Unit) {
        val onMore = BehaviorSubject.create<Boolean>()
        superRecyclerView.setupMoreListener({ overallItemsCount, itemsBeforeMore, maxLastVisiblePosition ->
            if (hasReachEnd) {
                superRecyclerView.hideMoreProgress()
                superRecyclerView.setLoadingMore(false) // prevent loading more progress from set visible
            } else {
                onMore.onNext(true)
            }
        }, 3)

        // At most one load per 500 ms quiet period, however often the list reports reaching the
        // end.
        onMore.debounce(500, TimeUnit.MILLISECONDS).subscribe {
            log("load more")
            vm.nextPage()
            onLoadMore()
        }
    }
}
