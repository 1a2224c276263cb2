/*
 * Serving line of a food: quantity with its unit, and serving size with its unit.
 */
package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell

class NutritionTitleCell(
    val servingQty: Double,
    val servingQtyUnit: String,
    val servingSize: Double,
    val servingUnit: String
) : Cell
