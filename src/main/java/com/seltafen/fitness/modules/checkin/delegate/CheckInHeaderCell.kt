package com.seltafen.fitness.modules.checkin.delegate

import com.seltafen.fitness.modules.checkin.models. CheckInHeaderModel
import com.seltafen.fitness.ui.cell.Cell

/**
 * CheckInHeaderModel:The check-in card heading the timeline.
 */
class CheckInHeaderCell(val checkInHeaderModel: CheckInHeaderModel) : Cell
