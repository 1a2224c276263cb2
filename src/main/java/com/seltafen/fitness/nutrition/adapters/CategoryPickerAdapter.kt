/*
 * Shows the picker's category rows through one delegate, which reports taps to the given listener.
 */
package com.seltafen.fitness.nutrition.adapters

import com.seltafen.fitness.nutrition.delegates.CategoryPickerDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The meal categories of the picker sheet; setting cells redraws the list.
 */
class CategoryPickerAdapter(onCellSelectListener: OnCellSelectListener) :
    ListDelegationAdapter<List<Cell>>() {

    /**
     * Assigning cells both replaces the adapter's items and calls notifyDataSetChanged, so callers
     * only need to set this property.
     */
    var cells: List<Cell> = emptyList()
        set(value) {
            field = value
            items = value
            notifyDataSetChanged()
        }

    init {
        delegatesManager.addDelegate(CategoryPickerDelegate(onCellSelectListener))
        // cells is initialized above this block, so items start as the empty list.
        items = cells
    }
}
