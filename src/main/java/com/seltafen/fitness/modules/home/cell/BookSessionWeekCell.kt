package com.seltafen.fitness.modules.home.cell

import com.seltafen.fitness.ui.cell.Cell
import java.io.Serializable

/**
 * One bookable week: startDate and endDate are yyyyMMdd; a null endDate means a full week from
 * startDate.
 */
data class BookSessionWeekCell(
    val id: String,
    val startDate: String,
    val endDate: String?
) : Cell, Serializable
