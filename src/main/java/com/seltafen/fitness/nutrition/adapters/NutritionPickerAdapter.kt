/*
 * Shows the picker's added foods, suggested meals and the user's own foods. Each delegate reports
 * taps and plus or minus presses to the two listeners.
 */
package com.seltafen.fitness.nutrition.adapters

import com.seltafen.fitness.nutrition.delegates.AddedFoodItemDelegate
import com.seltafen.fitness.nutrition.delegates.MealPlanPickerDelegate
import com.seltafen.fitness.nutrition.delegates.MyFoodItemPickerDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * Picker rows with plus and minus buttons: added foods, suggested meals and the user's own foods.
 */
class NutritionPickerAdapter(
    onCellSelectListener: OnCellSelectListener,
    addRemoveMealListener: AddRemoveMealListener
) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(AddedFoodItemDelegate(onCellSelectListener, addRemoveMealListener))
            .addDelegate(MealPlanPickerDelegate(onCellSelectListener, addRemoveMealListener))
            .addDelegate(MyFoodItemPickerDelegate(onCellSelectListener, addRemoveMealListener))
        // Stays empty until update supplies the first cells.
        items = emptyList()
    }

    fun update(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }

    /**
     * Declared here, apart from FoodListAdapter.AddRemoveMealListener, which has the same two
     * methods. A listener for this adapter must implement this interface.
     */
    interface AddRemoveMealListener {
        fun onItemAdded(cell: Cell)
        fun onItemRemoved(cell: Cell)
    }
}
