/*
 * A list cell carrying one DailyEntryData for its adapter delegate to bind.
 */
package com.seltafen.fitness.ui.cell.layoutCells

import com.seltafen.fitness.support.model.layoutModels.DailyEntryData
import com.seltafen.fitness.ui.cell.Cell

class DailyEntryCell(val dailyEntryData: DailyEntryData) : Cell
