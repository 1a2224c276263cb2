package com.seltafen.fitness.ui.cell.layoutCells

import com.seltafen.fitness.ui.cell.Cell

/**
 * A divider line, inset on the left, the right or both sides.
 */
class LineSeperatorCell(
    val marginLeft: Boolean = false,
    val marginRight: Boolean = false,
    val marginBoth: Boolean = false
) : Cell
