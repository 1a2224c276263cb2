package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell

/**
 * Separator between two items: "OR" between alternatives, a plain line otherwise.
 */
class OrSeparatorCell(private val or: Boolean) : Cell {
    fun isOr(): Boolean = or
}
