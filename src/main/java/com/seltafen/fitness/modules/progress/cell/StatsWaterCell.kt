package com.seltafen.fitness.modules.progress.cell

import com.seltafen.fitness.ui.cell.Cell
import java.io.Serializable

/**
 * Water stats of a range: daily goal, daily average drunk and the number of days with a goal.
 */
data class StatsWaterCell(
    var waterGoal: Int = 0,
    var completedWater: Int = 0,
    var goalEntries: Int = 0
) : Cell, Serializable
