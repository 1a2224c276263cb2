package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.FoodRecipeWrap
import com.seltafen.repository.data.Alternatives
import com.seltafen.repository.data.FoodItem

/**
 * A suggested meal in the picker; quantity 0 means not picked yet.
 */
class MealPlanItemCell(
    val foodItem: FoodItem,
    val alternative: Alternatives?,
    var recipe: FoodRecipeWrap?,
    var quantity: Double = 0.0
) : Cell
