package com.seltafen.fitness.modules.checkin.utils

import com.seltafen.fitness.modules.checkin.models.ComparePhotosModel
import com.seltafen.fitness.ui.cell.Cell

/**
 * The measurement rows of a comparison and the "before"/"after" photos.
 */
class ComparisonDataModel(
    val measurementList: List<Cell>,
    val photosMap: HashMap<String, ComparePhotosModel>
)
