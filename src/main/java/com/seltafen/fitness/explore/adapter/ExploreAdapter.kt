/*
 * Renders the explore page as one list of cells, choosing each row's layout by the cell's type
 * from delegates registered once in init. Rows arrive only through updateItems, which swaps the
 * whole list and redraws it. Every row's clicks reach one ExploreCellClickListener, which
 * ExploreGridMultiAdapter also takes for the rows inside a section.
 */
package com.seltafen.fitness.explore.adapter

import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.ExploreCell
import com.seltafen.fitness.explore.cell.ExploreItemCell
import com.seltafen.fitness.explore.cell.ExploreItemSpaceCell
import com.seltafen.fitness.explore.delegate.ExploreGridDelegate
import com.seltafen.fitness.explore.delegate.ExploreSpaceBinder
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.delegates.CalculateTargetCaloriesDelegate
import com.seltafen.fitness.ui.delegates.CalorieTargetDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

/**
 * The explore tab page: calorie target header, grid sections and spaces.
 */
class ExploreAdapter(listener: ExploreCellClickListener) : ListDelegationAdapter<List<Cell>>() {

    init {
        // The library uses the first added delegate whose type check accepts a cell, so order
        // matters when two could match; the calorie delegates get lambdas, not the listener.
        delegatesManager.addDelegate(CalorieTargetDelegate { listener.calorieInfoClick() })
            .addDelegate(CalculateTargetCaloriesDelegate { listener.openOnBoardingClick() })
            .addDelegate(ExploreGridDelegate(listener))
            .addDelegate(
                adapterDelegateLayoutContainer<ExploreItemSpaceCell, Cell>(
                    R.layout.item_explore_space, block = ExploreSpaceBinder
                )
            )
        items = emptyList()
    }

    /**
     * Keeps the caller's list itself rather than a copy, and redraws every row without diffing.
     */
    fun updateItems(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }

    /**
     * The whole listener is passed on to ExploreGridDelegate.
     */
    interface ExploreCellClickListener {
        fun onItemClick(cell: ExploreItemCell)
        fun onItemBookmarkClicked(exploreCell: ExploreItemCell)
        fun onSeeMoreClicked(exploreItemCell: ExploreCell)
        fun onSkipClicked()
        fun calorieInfoClick()
        fun openOnBoardingClick()
    }
}
