package com.seltafen.fitness.modules.progress.cell

import com.seltafen.fitness.modules.progress.model.ProgressionComparisonSingleImageModel
import com.seltafen.fitness.ui.cell.Cell

/**
 * A photo of the only check-in with photos, on the progress tab.
 */
class HomeProgressionSingleImageCell(val imageModel: ProgressionComparisonSingleImageModel) : Cell
