package com.seltafen.fitness.modules.progress.model

import com.seltafen.fitness.modules.checkin.models.PhotoModel

/**
 * The same photo slot of the first and latest check-ins, with their yyyyMMdd dates.
 */
class ProgressionComparisonImageModel(
    val firstCheckInPhoto: PhotoModel,
    val lastCheckInPhoto: PhotoModel,
    val firstDate: String,
    val lastDate: String
)
