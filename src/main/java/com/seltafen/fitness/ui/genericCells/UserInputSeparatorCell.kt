package com.seltafen.fitness.ui.genericCells

import com.seltafen.fitness.ui.cell.Cell

/**
 * The divider after a form row; the one after the last row is marked.
 */
class UserInputSeparatorCell(val isLastElement: Boolean = false) : Cell
