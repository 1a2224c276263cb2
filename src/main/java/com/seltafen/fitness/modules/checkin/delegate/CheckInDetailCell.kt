package com.seltafen.fitness.modules.checkin.delegate

import com.seltafen.fitness.modules.checkin.models. CheckInDetailModel
import com.seltafen.fitness.ui.cell.Cell

/**
 * CheckInDetailModel:One past check-in on the timeline.
 */
class CheckInDetailCell(val checkInDetail: CheckInDetailModel) : Cell
