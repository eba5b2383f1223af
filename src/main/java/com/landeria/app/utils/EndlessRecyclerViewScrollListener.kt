/*
 * Counts pages from 1 and calls onLoadMore with the next page once the last visible row comes
 * within visibleThreshold of the end; loading blocks more calls until the item count grows.
 */
package com.landeria.app.utils

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Asks for the next page once the list scrolls within visibleThreshold rows of its end.
 */
abstract class EndlessRecyclerViewScrollListener(private val layoutManager: LinearLayoutManager, private val visibleThreshold: Int = 5) : RecyclerView.OnScrollListener() {
    private var page = 1
    private var previousTotal = 0
    private var loading = false

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val total = layoutManager.itemCount
        // If a load adds no rows, loading stays true and no later page is asked for.
        if (loading && total > previousTotal) {
            loading = false
            previousTotal = total
        }
        // Example: threshold 5, 20 rows, last visible 15: 15 + 5 >= 20, so page 2 is asked for.
        if (!loading && layoutManager.findLastVisibleItemPosition() + visibleThreshold >= total) {
            page++
            loading = true
            onLoadMore(page, total, view)
        }
    }
}
