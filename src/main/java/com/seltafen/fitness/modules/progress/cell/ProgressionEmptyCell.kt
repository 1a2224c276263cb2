package com.seltafen.fitness.modules.progress.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * The card shown in place of an empty progression carousel.
 */
class ProgressionEmptyCell(val title: String) : Cell
