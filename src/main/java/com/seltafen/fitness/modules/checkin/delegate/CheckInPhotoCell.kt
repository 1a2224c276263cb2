package com.seltafen.fitness.modules.checkin.delegate

import com.seltafen.fitness.modules.checkin.models.PhotoModel
import com.seltafen.fitness.ui.cell.Cell

/**
 * One photo of a check-in; parentPosition is the row of the check-in holding it.
 */
class CheckInPhotoCell(val photoModel: PhotoModel, val parentPosition: Int) : Cell
