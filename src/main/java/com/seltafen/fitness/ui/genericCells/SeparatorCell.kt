package com.seltafen.fitness.ui.genericCells

import com.seltafen.fitness.ui.cell.Cell

/**
 * Empty space of seperatorHeight dp, with lines above and below when borders is set.
 */
class SeparatorCell(val seperatorHeight: Int, val borders: Boolean = false) : Cell
