/*
 * Shows a day's meal plan list from five delegates; the whole list is refilled through update.
 */
package com.seltafen.fitness.nutrition.adapters

import com.seltafen.fitness.nutrition.delegates.FoodItemDelegate
import com.seltafen.fitness.nutrition.delegates.MealPlanHeaderDelegate
import com.seltafen.fitness.nutrition.delegates.MealPlanTitleDelegate
import com.seltafen.fitness.nutrition.delegates.OrSeparatorDelegate
import com.seltafen.fitness.nutrition.delegates.SupplementItemDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * A day's suggested meals or supplements: title, group headers, items and OR separators.
 */
class MealPlanAdapter(
    onCellActionListener: FoodListAdapter.OnCellActionListener,
    addRemoveMealListener: FoodListAdapter.AddRemoveMealListener
) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(MealPlanTitleDelegate())
            .addDelegate(MealPlanHeaderDelegate())
            .addDelegate(FoodItemDelegate(onCellActionListener, addRemoveMealListener, true))
            .addDelegate(SupplementItemDelegate(onCellActionListener::onCellSelected))
            .addDelegate(OrSeparatorDelegate())
        items = emptyList()
    }

    /**
     * Replaces all items and redraws every row through notifyDataSetChanged, with no per-item
     * change notices.
     */
    fun update(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }
}
