/*
 * Shows measurement target inputs through one form input delegate. Of the four FormCellListener
 * callbacks, only onItemClick reaches the caller; the others are ignored here.
 */
package com.seltafen.fitness.ui.userprofile.adapter

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.genericDelegates.CellFormInputDelegate
import com.seltafen.fitness.ui.genericDelegates.FormCellListener
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * One target input per tracked measurement; typed values are kept in the cells.
 */
class MeasurementTargetAdapter(cells: List<Cell>, listener: CellClickListener) : ListDelegationAdapter<List<Cell>>() {

    init {
        // One listener object is created here and shared by every row.
        delegatesManager.addDelegate(CellFormInputDelegate(object : FormCellListener {
            override fun onTextChange(changedText: String, cell: Cell) {}
            override fun onKeyboardNextClicked(position: Int, cell: UserInputCell) {}
            // Passes the chosen text, the cell and its adapter position through unchanged.
            override fun onItemClick(selectedText: String, cell: Cell, position: Int) =
                listener.onItemClick(selectedText, cell, position)
            override fun onImageClicked(cell: Cell) {}
        }))
        // Fixed at construction; nothing in this adapter replaces the list.
        items = cells
    }

    interface CellClickListener {
        fun onItemClick(selectedText: String, cell: Cell, position: Int)
    }
}
