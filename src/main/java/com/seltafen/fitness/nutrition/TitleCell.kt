package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.DayGroup

/**
 * A meal category heading in the day log. Used as a map key, so it keeps identity equality.
 */
class TitleCell(
    val tagKey: String,
    val tagValue: String,
    val order: Int,
    val appEnabled: Boolean,
    val isDefault: Boolean,
    var group: DayGroup?,
    var consumedMacros: Double?,
    val assignedMacros: Double?,
    val isCategoryInAssignedMeal: Boolean?,
    var isCategoryInDayWiseMeal: Boolean? = false
) : Cell
