package com.seltafen.fitness.modules.progress.cell

import com.seltafen.fitness.modules.progress.model.ProgressionComparisonImageModel
import com.seltafen.fitness.ui.cell.Cell

/**
 * A first/latest photo pair on the progress tab.
 */
class HomeProgressionImageCell(val imageModel: ProgressionComparisonImageModel) : Cell
