package com.seltafen.fitness.modules.progress.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * The photo comparison placeholder when no check-in has photos; showActions keeps share and compare
 * visible.
 */
class HomeProgressionEmptyImageCell(val showActions: Boolean = false) : Cell
