package com.seltafen.fitness.modules.home.cell

import com.seltafen.fitness.ui.cell.Cell
import java.util.Calendar

/**
 * One bookable slot from date to endDate; duration is in minutes.
 */
data class BookSessionTimeCell(
    val date: Calendar,
    val endDate: Calendar,
    val duration: Int,
    val isDisabled: Boolean,
    var isSelected: Boolean
) : Cell
