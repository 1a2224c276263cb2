package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.Macros

/**
 * Nutrition card: serving line and macros; a non-null macrosInPercent replaces the computed shares.
 */
class NutritionInfoCell(
    var servingQty: Double = 0.0,
    var servingQtyUnit: String? = "",
    var servingSize: Double = 0.0,
    var servingUnit: String = "",
    var macros: Macros = Macros(),
    var macrosInPercent: Macros? = null,
    val isMealPlan: Boolean = false,
    val isExplore: Boolean = false
) : Cell {
    // Explore shows the card without the serving title; meal plans add bottom padding
    val hideTitle: Boolean get() = isExplore
    val hasBottomPadding: Boolean get() = isMealPlan
}
