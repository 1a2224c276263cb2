/*
 * A food row in the picker, with its recipe and a picked quantity that defaults to zero.
 */
package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.FoodRecipeWrap

class AddedFoodItemCell(var recipe: FoodRecipeWrap?, var quantity: Double = 0.0) : Cell
