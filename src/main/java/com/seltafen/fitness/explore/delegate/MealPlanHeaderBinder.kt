/*
 * Registers a bind callback on a meal header view holder: each bind, including payload rebinds,
 * runs a MealPlanHeaderItemBinder for that holder.
 */
package com.seltafen.fitness.explore.delegate

import com.seltafen.fitness.explore.cell.MealHeaderCell
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder

internal object MealPlanHeaderBinder : (AdapterDelegateLayoutContainerViewHolder<MealHeaderCell>) -> Unit {

    override fun invoke(holder: AdapterDelegateLayoutContainerViewHolder<MealHeaderCell>) {
        holder.bind(MealPlanHeaderItemBinder(holder))
    }

}
