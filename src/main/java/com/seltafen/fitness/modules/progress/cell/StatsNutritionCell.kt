/*
 * A serializable list cell that pairs goal and completed amounts for calories, protein, fat and
 * carbs with a goal entry count, and every field defaults to zero.
 */
package com.seltafen.fitness.modules.progress.cell

import com.seltafen.fitness.ui.cell.Cell
import java.io.Serializable

data class StatsNutritionCell(
    var caloriesGoal: Double = 0.0,
    var proteinGoal: Double = 0.0,
    var fatGoal: Double = 0.0,
    var carbsGoal: Double = 0.0,
    var completedCalories: Double = 0.0,
    var completedProtein: Double = 0.0,
    var completedFat: Double = 0.0,
    var completedCarbs: Double = 0.0,
    var goalEntries: Int = 0
) : Cell, Serializable
