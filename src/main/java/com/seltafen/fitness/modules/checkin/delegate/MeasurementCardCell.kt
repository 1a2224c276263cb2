package com.seltafen.fitness.modules.checkin.delegate

import com.seltafen.fitness.modules.checkin.models. ComparisonValueModel
import com.seltafen.fitness.ui.cell.Cell

/**
 * ComparisonValueModel:One measurement compared between two check-ins.
 */
class MeasurementCardCell(val measurementValueModel: ComparisonValueModel) : Cell
