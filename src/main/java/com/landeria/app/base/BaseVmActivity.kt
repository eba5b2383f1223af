package com.landeria.app.base

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders

import com.velvinex.app.base.BaseActivity
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.landeria.app.utils.log

import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

/**
 * Base activity that owns a view model of type T and a load-more listener for list screens.
 */
open class BaseVmActivity<T: BaseViewModel> : BaseActivity() {

    /**
     * Stays uninitialized if setupViewModel gets null, and reading it then throws, including from
     * the load-more subscriber.
     */
    lateinit var vm: T
    var hasReachEnd = false

    open fun setupViewModel(viewModelClass: Class<T>? = null) {
        if (viewModelClass != null) vm = ViewModelProviders.of(this).get(viewModelClass)
    }

    fun bindLoadingView(loadingRequests: LiveData<Int>) {
        loadingRequests.observe(this, Observer { integer ->
            if (integer == null || integer != 0) {
                showLoading()
            } else hideLoading()
        })
    }

    /**
     * Setup load more listener to implement load more when list scroll to the end,
     * [onLoadMore] will be executed when scroll reach the end of list, page will be calculated automatically,
     * load more event will be ignored when [hasReachEnd] is true
     */
    fun setupLoadMoreListener(superRecyclerView: SuperRecyclerView, onLoadMore: () -> Unit) {
        val onMore = BehaviorSubject.create<Boolean>()
        superRecyclerView.setupMoreListener({overallItemsCount, itemsBeforeMore, maxLastVisiblePosition ->
            if (hasReachEnd) {
                superRecyclerView.hideMoreProgress()
                superRecyclerView.setLoadingMore(false) // prevent loading more progress from set visible
            } else {
                onMore.onNext(true)
            }
        }, 3)

        // Collapses bursts of end-of-list callbacks. Callbacks at 0, 200 and 400 ms give one load
        // at 900 ms.
        onMore.debounce(500, TimeUnit.MILLISECONDS).subscribe {
            log("load more")
            // Runs before onLoadMore, so onLoadMore acts after the page step.
            vm.nextPage()
            onLoadMore()
        }
    }
}
