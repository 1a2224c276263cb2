/*
 * One food of a meal plan, with isLock marking it locked.
 */
package com.seltafen.fitness.explore.cell

import com.seltafen.fitness.ui.cell.Cell

data class MealFoodInfoCell(
    val title: String?,
    val subTitle: String?,
    val imageUrl: String?,
    val isLock: Boolean
) : Cell
