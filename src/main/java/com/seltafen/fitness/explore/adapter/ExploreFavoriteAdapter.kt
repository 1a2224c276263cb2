/*
 * Shows favorite or search-result rows through a single delegate whose listener and isLockState
 * are fixed at construction, so a different lock state needs a new adapter.
 */
package com.seltafen.fitness.explore.adapter

import com.seltafen.fitness.explore.cell.ExploreFavoriteCell
import com.seltafen.fitness.explore.delegate.exploreFavoriteDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * Favorites and search results; isLockState shows the lock on every row.
 */
class ExploreFavoriteAdapter(listener: ExploreCellClickListener, isLockState: Boolean) :
    ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(exploreFavoriteDelegate(listener, isLockState))
        items = emptyList()
    }

    /**
     * Swaps in the caller's list and redraws all rows.
     */
    fun updateItems(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }

    interface ExploreCellClickListener {
        fun onItemClick(cell: ExploreFavoriteCell)
        fun onItemBookmarkClicked(exploreCell: ExploreFavoriteCell)
    }
}
