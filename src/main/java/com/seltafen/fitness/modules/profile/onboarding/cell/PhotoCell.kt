package com.seltafen.fitness.modules.profile.onboarding.cell

import com.seltafen.fitness.modules.profile.onboarding.model.layoutModels.PhotoDataModel
import com.seltafen.fitness.ui.cell.Cell

/**
 * One check-in photo slot (front, side or back) of the photos step.
 */
data class PhotoCell(val photoDataModel: PhotoDataModel) : Cell
