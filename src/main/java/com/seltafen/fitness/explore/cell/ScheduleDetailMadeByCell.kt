/*
 * Wraps a schedule's ExploreMadeBy for its clickable made-by row.
 */
package com.seltafen.fitness.explore.cell

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.model.explorehome.ExploreMadeBy

data class ScheduleDetailMadeByCell(val madeBy: ExploreMadeBy) : Cell
