package com.seltafen.fitness.modules.progress.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * The row shown when a log list is empty.
 */
class StatsLogEmptyCell(val message: String) : Cell
