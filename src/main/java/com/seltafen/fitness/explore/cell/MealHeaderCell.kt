package com.seltafen.fitness.explore.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * Header of one meal group of a meal plan. listType marks the header that draws the top separator.
 */
class MealHeaderCell(
    val title: String?,
    val time: String?,
    calorie: Double?,
    val notes: String?,
    background: Boolean,
    listType: Boolean
) : Cell {
    val calories: Double? = calorie
    val hasBackground: Boolean = background
    val hasTopSeparator: Boolean = listType
}
