/*
 * Callbacks a form screen implements so its rows can report typed text, the keyboard's next key,
 * drop-down picks and image taps.
 */
package com.seltafen.fitness.ui.genericDelegates

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericCells.UserInputCell

/**
 * Events from the form rows (CellFormInputDelegate, CellFormInputSpinnerDelegate).
 */
interface FormCellListener {
    fun onTextChange(changedText: String, cell: Cell)
    fun onKeyboardNextClicked(position: Int, cell: UserInputCell)
    fun onItemClick(selectedText: String, cell: Cell, position: Int)
    fun onImageClicked(cell: Cell)
}
