/*
 * Shows the workout, nutrition, water and activity cards of one StatsRangeType, and each delegate
 * gets the range and a click callback. Activity cards report through onActivityCellClick, so the
 * listener also learns the activity type. setData replaces every card, while updateCell swaps one
 * card in place.
 */
package com.seltafen.fitness.modules.progress.adapter

import com.seltafen.fitness.modules.progress.adapter.delegate.StatsActivityDelegate
import com.seltafen.fitness.modules.progress.adapter.delegate.StatsNutritionDelegate
import com.seltafen.fitness.modules.progress.adapter.delegate.StatsWaterDelegate
import com.seltafen.fitness.modules.progress.adapter.delegate.StatsWorkoutDelegate
import com.seltafen.fitness.modules.progress.viewmodel.StatsRangeType
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.data.ActivityViewType
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The stats cards of one range.
 */
class StatsCardAdapter(listener: CellListener, rangeType: StatsRangeType) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(StatsWorkoutDelegate(listener::onCellClick, rangeType))
            .addDelegate(StatsNutritionDelegate(listener::onCellClick, rangeType))
            .addDelegate(StatsWaterDelegate(listener::onCellClick, rangeType))
            .addDelegate(StatsActivityDelegate(listener::onActivityCellClick, rangeType))
        items = emptyList()
    }

    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }

    /**
     * Replaces the card of the same kind with the updated one.
     */
    fun updateCell(cell: Cell) {
        // Cards are matched by Kotlin class rather than by equality, so only the first card of
        // that class is replaced. When no card has that class, the update is ignored.
        val index = items.indexOfFirst { it::class == cell::class }
        if (index == -1) return
        // A new list is built instead of editing items, and then only that one position is
        // redrawn.
        items = items.toMutableList().also { it[index] = cell }
        notifyItemChanged(index)
    }

    interface CellListener {
        fun onCellClick(cell: Cell)
        fun onActivityCellClick(cell: Cell, activityType: ActivityViewType)
    }
}
