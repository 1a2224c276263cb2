package com.seltafen.fitness.modules.checkin.delegate

import com.seltafen.fitness.modules.checkin.models. ComparisonHeaderModel
import com.seltafen.fitness.ui.cell.Cell

/**
 * ComparisonHeaderModel:A section header.
 */
class MeasurementHeaderCell(val measurementHeaderModel: ComparisonHeaderModel) : Cell
