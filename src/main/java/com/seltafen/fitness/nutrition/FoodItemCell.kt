/*
 * Holds one food row's state: a path and category, an optional food, logged day item or assigned
 * item, and display flags; quantityToAdd starts at 1.0.
 */
package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.DayFoodItem
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.FoodItem

class FoodItemCell(
    val path: String,
    var category: String,
    var food: Food?,
    var loggedItem: DayFoodItem?,
    var assignedFoodItem: FoodItem? = null,
    var quantityToAdd: Double = 1.0,
    var isAdded: Boolean = false,
    val hasAlts: Boolean = false,
    var showDivider: Boolean = false,
    var isMarkedForDeletion: Boolean? = null
) : Cell
