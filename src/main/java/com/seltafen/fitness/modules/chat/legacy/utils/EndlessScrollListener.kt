package com.seltafen.fitness.modules.chat.legacy.utils

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Calls onLoadMore when the list nears its end (BOTTOM) or its start (TOP). With a null layout
 * manager the item count and visible positions all stay 0.
 */
abstract class EndlessScrollListener(
    private val mLayoutManager: LinearLayoutManager?,
    private val mDirection: LoadOnScrollDirection
) : RecyclerView.OnScrollListener() {

    companion object {
        private const val startingPageIndex = 0
    }

    // The current page_header index (0-indexed) that is loaded
    private var currentPage = 0

    // True if we are still waiting for the last set of data to load.
    private var loading = true

    // The total number of items in the dataset after the last load
    private var previousTotalItemCount = 0

    // The minimum number of items to have below your current scroll position
    // before loading more
    private var visibleThreshold = 10

    /**
     * Get maximum element within an array
     */

    private fun getLastVisibleItem(lastVisibleItemPositions: IntArray): Int {
        // Returns the largest position across spans, e.g. [7, 9, 8] gives 9. An empty array gives
        // 0.
        var maxSize = 0
        for ((i, index) in lastVisibleItemPositions.withIndex()) {
            if (i == 0) {
                maxSize = index
            } else if (index > maxSize) {
                maxSize = index
            }
        }
        return maxSize
    }

    /**
     * Get minimum element within an array
     */
    private fun getFirstVisibleItem(firstVisibleItemPositions: IntArray): Int {
        // Returns the smallest position across spans, e.g. [3, 1, 2] gives 1. An empty array gives
        // 0.
        var minSize = 0
        for ((i, index) in firstVisibleItemPositions.withIndex()) {
            if (i == 0) {
                minSize = index
            } else if (index < minSize) {
                minSize = index
            }
        }
        return minSize
    }

    /**
     * Undoes the increment made before onLoadMore, so the next trigger asks for the same page
     * again.
     */
    fun decreasePage() {
        currentPage--
        loading = false
    }

    // This happens many times a second during a scroll, so be wary of the code you place here.
    // We are given a few useful parameters to help us work out if we need to load some more data,
    // but first we check if we are waiting for the previous load to finish.
    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount = mLayoutManager?.itemCount?.plus(0) ?: 0

        // Always first check the items count.
        // if it is 0, reset the load trigger state
        // Ensure that you are considering the new total item count
        // Note that itemCount returns a different value than the list of views held might be

        // In this scenario, the loading will no longer be updated already.
        // When the previousTotalItemCount == newTotalItemCount and you're probably already landed
        // at the end/top of the list

        var lastVisibleItemPosition = 0
        var firstVisibleItemPosition = 0
        if (mLayoutManager is StaggeredGridLayoutManager) {
            val lastVisibleItemPositions = mLayoutManager.findLastVisibleItemPositions(null)
            val firstVisibleItemPositions =
                (mLayoutManager as StaggeredGridLayoutManager).findFirstVisibleItemPositions(null)
            // get maximum element within the list
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions)
            firstVisibleItemPosition = getFirstVisibleItem(firstVisibleItemPositions)

        } else if (mLayoutManager != null) {
            lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition()
            firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition()

        } else if (mLayoutManager is GridLayoutManager) {
            lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition()
            firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition()
        }

        when (mDirection) {
            LoadOnScrollDirection.BOTTOM -> {
                // A shrinking count is treated as a reset to the first page. If the list is now
                // empty, loading stays true, so no load fires until items arrive again.
                if (totalItemCount < previousTotalItemCount) {
                    currentPage = startingPageIndex
                    previousTotalItemCount = totalItemCount
                    if (totalItemCount == 0) {
                        loading = true
                    }
                }
                // If it’s still loading, we check to see if the dataset count has
                // changed, if so we conclude it has finished loading and update the current page_header
                // number and total item count.
                if (loading && totalItemCount > previousTotalItemCount) {
                    loading = false
                    previousTotalItemCount = totalItemCount
                }

                // If it isn’t currently loading, we check to see if we have breached
                // the visibleThreshold and need to reload more data.
                // If we do need to reload some more data, we execute onLoadMore to fetch the data.
                if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
                    // Pre-increment: currentPage starts at 0, so the first request is for page 1.
                    onLoadMore(++currentPage, totalItemCount)
                    loading = true
                }
            }
            LoadOnScrollDirection.TOP -> {
                if (totalItemCount < previousTotalItemCount) {
                    currentPage = startingPageIndex
                    previousTotalItemCount = totalItemCount
                    if (totalItemCount == 0) {
                        loading = true
                    }
                }

                // If it’s still loading, we check to see if the dataset count has
                // changed, if so we conclude it has finished loading and update the current page_header
                // number and total item count.
                if (loading && totalItemCount > previousTotalItemCount) {
                    loading = false
                    previousTotalItemCount = totalItemCount
                }

                // If it isn’t currently loading, we check to see if we have breached
                // the visibleThreshold and need to reload more data.
                // If we do need to reload some more data, we execute onLoadMore to fetch the data.
                if (!loading && firstVisibleItemPosition < visibleThreshold) {
                    onLoadMore(++currentPage, totalItemCount);
                    loading = true;
                }
            }
            else -> {
            }
        }
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int)

    enum class LoadOnScrollDirection {
        TOP, BOTTOM
    }
}
