package com.seltafen.fitness.modules.checkin.delegate

import com.seltafen.fitness.modules.checkin.models. MeasurementModel
import com.seltafen.fitness.ui.cell.Cell

/**
 * MeasurementModel:One measurement value of a check-in.
 */
class CheckInMeasurementCell(val measurementModel: MeasurementModel) : Cell
