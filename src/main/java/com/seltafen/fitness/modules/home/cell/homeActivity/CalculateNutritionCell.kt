package com.seltafen.fitness.modules.home.cell.homeActivity

import com.seltafen.fitness.ui.cell.Cell

/**
 * The prompt to calculate the target calories.
 */
class CalculateNutritionCell : Cell
