package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.FoodRecipeWrap
import com.seltafen.repository.data.Alternatives
import com.seltafen.repository.data.FoodItem

/**
 * recipeWrap is filled from the recipe cache once it has loaded.
 */
class SupplementItemCell(
    val supplement: FoodItem,
    val alternative: Alternatives?,
    var recipeWrap: FoodRecipeWrap?
) : Cell
