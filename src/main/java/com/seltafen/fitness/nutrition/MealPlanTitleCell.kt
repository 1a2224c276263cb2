/*
 * Title row of the meal plan list for one meal, which may be null.
 */
package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.Meals

class MealPlanTitleCell(val meal: Meals?) : Cell
