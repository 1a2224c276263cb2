package com.seltafen.fitness.modules.progress.model

import com.seltafen.fitness.modules.checkin.models.PhotoModel

/**
 * A photo of the only check-in with photos, with its yyyyMMdd date.
 */
class ProgressionComparisonSingleImageModel(val firstCheckInPhoto: PhotoModel, val firstDate: String)
