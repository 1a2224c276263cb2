package com.seltafen.fitness.modules.home.cell.homeActivity

import com.seltafen.fitness.modules.home.model.NutritionModel
import com.seltafen.fitness.ui.cell.Cell

/**
 * The day's nutrition card. Without meals, showLogCTA asks to complete the profile and showMacros
 * offers the meal plans to explore.
 */
data class NutritionCell(
    val meals: NutritionModel?,
    val firstElement: Boolean,
    val width: Int = 0,
    val showsHomeCardPattern: Boolean = true,
    val showLogCTA: Boolean = false,
    val showMacros: Boolean = false
) : Cell {
    val showCalcTargetView: Boolean
        get() = showLogCTA

    val showExploreNutritionView: Boolean
        get() = showMacros
}
