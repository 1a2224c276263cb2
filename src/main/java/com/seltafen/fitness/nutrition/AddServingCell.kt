/*
 * Holds one add-serving row's state: the food, its servings and chosen serving, quantity, meal
 * category and its options, plus a save flag.
 */
package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.MealTag
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.Serving

class AddServingCell(
    val food: Food,
    var list: List<Serving>,
    var selectedSpinner: Serving,
    var quantity: Double,
    var category: String,
    var categoryList : MutableList<MealTag>,
    var shouldSave : Boolean = false
) : Cell
