/*
 * Decides whether a food offers serving options beyond its own, using its runtime class or its
 * type string.
 */
@file:JvmName("FoodKt")

package com.seltafen.repository.data

import com.seltafen.repository.components.UserFoodItemWrap
import com.seltafen.repository.model.search.SearchFoodItem

/**
 * A trainer item counts only when isTrainerFoodItem is exactly true, so null counts as false.
 */
fun Food?.hasOtherServings(): Boolean {
    return (this is SearchFoodItem || this is ExploreFood
            || (this is UserFoodItemWrap && this.foodItem.isTrainerFoodItem == true)
            || this?.getType() == FoodType.LIBRARY.getValue()
            || this?.getType() == FoodType.NUTRITIONIX.getValue()
            || this?.getType() == FoodType.FDC.getValue())
}
