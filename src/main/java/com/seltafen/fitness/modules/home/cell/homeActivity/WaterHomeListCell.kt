package com.seltafen.fitness.modules.home.cell.homeActivity

import com.seltafen.fitness.modules.home.model.WaterEntryData
import com.seltafen.fitness.ui.cell.Cell
import java.io.Serializable

/**
 * One logged glass of the day; lastItem marks the final row.
 */
data class WaterHomeListCell(
    val waterDetailData: WaterEntryData,
    val lastItem: Boolean
) : Cell, Serializable
