/*
 * Header of a meal group in the meal plan list, with its tag value and optional group metadata.
 */
package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.MealGroup
import com.seltafen.repository.data.MealGroupMeta

class MealPlanHeaderCell(
    val tagValue: String?,
    val mealGroup: MealGroup,
    val mealGroupMeta: MealGroupMeta?
) : Cell
