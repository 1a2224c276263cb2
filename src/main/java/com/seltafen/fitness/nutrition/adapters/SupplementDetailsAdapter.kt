/*
 * Shows supplement details as a list of Cell rows drawn by six delegates, starting from the list
 * passed to the constructor. The lifecycle owner is handed to MediaDelegate and also kept as a
 * public property. Update swaps in a new list and redraws all rows.
 */
package com.seltafen.fitness.nutrition.adapters

import androidx.lifecycle.LifecycleOwner
import com.seltafen.fitness.nutrition.delegates.IngredientsContentDelegate
import com.seltafen.fitness.nutrition.delegates.MediaDelegate
import com.seltafen.fitness.nutrition.delegates.NutritionInfoDelegate
import com.seltafen.fitness.nutrition.delegates.UnorderedPointDetailsDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.delegates.HeaderDelegate
import com.seltafen.fitness.ui.delegates.TitleDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

class SupplementDetailsAdapter(
    private val modelList: List<Cell>,
    lifeCycleOwner: LifecycleOwner
) :
    ListDelegationAdapter<List<Cell>>() {

    val lifeCycleOwner: LifecycleOwner = lifeCycleOwner

    init {
        delegatesManager.addDelegate(HeaderDelegate())
            .addDelegate(MediaDelegate(lifeCycleOwner))
            .addDelegate(TitleDelegate())
            .addDelegate(IngredientsContentDelegate())
            .addDelegate(NutritionInfoDelegate())
            .addDelegate(UnorderedPointDetailsDelegate())

        // No notify call is needed here, since the adapter cannot be attached to a RecyclerView
        // while it is still being constructed.
        setItems(modelList)
    }

    fun update(cells: List<Cell>) {
        setItems(cells)
        notifyDataSetChanged()
    }
}
