/*
 * Text of a header row in a schedule detail list.
 */
package com.seltafen.fitness.explore.cell

import com.seltafen.fitness.ui.cell.Cell

data class ScheduleDetailHeaderCell(val text: String) : Cell
