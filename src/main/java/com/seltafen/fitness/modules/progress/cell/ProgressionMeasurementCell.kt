package com.seltafen.fitness.modules.progress.cell

import com.seltafen.fitness.modules.progress.model.ProgressionMeasurementModel
import com.seltafen.fitness.ui.cell.Cell

/**
 * One measurement's progression card.
 */
class ProgressionMeasurementCell(val measurement: ProgressionMeasurementModel) : Cell
