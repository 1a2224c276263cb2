/*
 * Shows a food's details as a list of Cell rows, each drawn by a registered delegate that accepts
 * that cell. The twelve delegates are registered once in init. AddServingsDelegate and
 * DocumentDelegate receive the AddFoodListener so their rows can report user actions back to the
 * caller. New content arrives through update, which swaps in the whole list.
 */
package com.seltafen.fitness.nutrition.adapters

import androidx.lifecycle.LifecycleOwner
import com.seltafen.fitness.nutrition.delegates.AddServingsDelegate
import com.seltafen.fitness.nutrition.delegates.DocumentDelegate
import com.seltafen.fitness.nutrition.delegates.DummyDelegate
import com.seltafen.fitness.nutrition.delegates.IngredientTitleDelegate
import com.seltafen.fitness.nutrition.delegates.IngredientsContentDelegate
import com.seltafen.fitness.nutrition.delegates.MediaImageDelegate
import com.seltafen.fitness.nutrition.delegates.NutritionContentDelegate
import com.seltafen.fitness.nutrition.delegates.NutritionInfoDelegate
import com.seltafen.fitness.nutrition.delegates.NutritionTitleDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.delegates.HeaderDelegate
import com.seltafen.fitness.ui.delegates.PointDescDelegate
import com.seltafen.fitness.ui.delegates.TitleDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

class FoodDetailAdapter(listener: AddFoodListener, val lifeCycleOwner: LifecycleOwner) :
    ListDelegationAdapter<List<Cell>>() {

    init {
        // Registration order sets the view type numbers and decides which delegate wins when two
        // of them accept the same cell.
        delegatesManager.addDelegate(HeaderDelegate())
            .addDelegate(MediaImageDelegate())
            .addDelegate(DummyDelegate())
            .addDelegate(AddServingsDelegate(listener))
            .addDelegate(NutritionTitleDelegate())
            .addDelegate(NutritionInfoDelegate())
            .addDelegate(DocumentDelegate(listener))
            .addDelegate(TitleDelegate())
            .addDelegate(IngredientTitleDelegate())
            .addDelegate(IngredientsContentDelegate())
            .addDelegate(NutritionContentDelegate())
            .addDelegate(PointDescDelegate())
    }

    fun update(cells: List<Cell>) {
        // No diffing is done, so every visible row is rebound and item animations are skipped on
        // each update.
        setItems(cells)
        notifyDataSetChanged()
    }

    interface AddFoodListener {
        fun addFood(cell: Cell)
        fun saveFood(cell: Cell)
        fun removeFood(cell: Cell)
        fun onCellChange(cell: Cell)
        fun onFoodDocumentClick(cell: Cell)
    }
}
