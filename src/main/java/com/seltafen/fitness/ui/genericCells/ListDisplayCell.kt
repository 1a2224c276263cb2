package com.seltafen.fitness.ui.genericCells

import com.seltafen.fitness.ui.cell.Cell

/**
 * A read-only key and value row.
 */
class ListDisplayCell(val key: String, var value: String, val border: Boolean = true) : Cell
