package com.seltafen.fitness.explore.cell

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.model.explorehome.ExploreScheduleMealData

/**
 * One day of a meal schedule and its main meal plan.
 */
data class ScheduleMealInfoCell(
    val dayTitle: String?,
    val title: String?,
    val subTitle: String?,
    val imageUrl: String?,
    val isLock: Boolean,
    val scheduleMeal: ExploreScheduleMealData?,
    val weekNo: Int
) : Cell
