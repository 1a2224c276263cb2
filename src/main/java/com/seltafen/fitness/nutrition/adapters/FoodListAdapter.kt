/*
 * Lists food rows through FoodItemDelegate, together with OR separators and a search button. The
 * whole list is refilled through update.
 */
package com.seltafen.fitness.nutrition.adapters

import com.seltafen.fitness.nutrition.delegates.FoodItemDelegate
import com.seltafen.fitness.nutrition.delegates.OrSeparatorDelegate
import com.seltafen.fitness.nutrition.delegates.SearchButtonDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * Food rows with their OR separators and the server-search button.
 */
class FoodListAdapter(
    onCellActionListener: OnCellActionListener,
    addRemoveMealListener: AddRemoveMealListener,
    onSearchListener: OnCellSelectListener,
    showImages: Boolean = false
) : ListDelegationAdapter<List<Cell>>() {

    init {
        // Food rows report taps and long presses to onCellActionListener, and plus or minus
        // presses to addRemoveMealListener. Images are off unless the caller passes showImages =
        // true.
        delegatesManager.addDelegate(FoodItemDelegate(onCellActionListener, addRemoveMealListener, showImages))
            .addDelegate(OrSeparatorDelegate())
            .addDelegate(SearchButtonDelegate(onSearchListener))
        // Stays empty until the first update call supplies cells.
        items = emptyList()
    }

    fun update(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }

    /**
     * Adds a long-press callback to the plain select callback.
     */
    interface OnCellActionListener : OnCellSelectListener {
        fun onCellLongPress(cell: Cell)
    }

    interface AddRemoveMealListener {
        fun onItemAdded(cell: Cell)
        fun onItemRemoved(cell: Cell)
    }
}
