/*
 * Renders the body-fat form from a mutable list of cells and picks a delegate for each cell by its
 * type. The screen can add or drop rows in place: getIndexOf finds an input row by key, and
 * removeIndexOf and addAtIndex change the list and notify only the affected position, so the other
 * rows are not rebound.
 */
package com.seltafen.fitness.ui.onboarding.adapter

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.genericDelegates.BaseButtonDelegate
import com.seltafen.fitness.ui.genericDelegates.CellFormInputSpinnerDelegate
import com.seltafen.fitness.ui.genericDelegates.FormCellListener
import com.seltafen.fitness.ui.onboarding.delegate.BodyFatCellInputDelegate
import com.seltafen.fitness.ui.onboarding.delegate.HeightSpinnerDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The body-fat calculator form: gender, height, waist, hip and neck rows and the calculate button.
 */
class BodyFatCalculatorAdapter(
    list: MutableList<Cell>,
    bodyFatCellListener: BodyFatCellListener,
    formCellListener: FormCellListener
) : ListDelegationAdapter<MutableList<Cell>>() {

    init {
        delegatesManager.addDelegate(BodyFatCellInputDelegate(formCellListener))
            .addDelegate(
                CellFormInputSpinnerDelegate(bodyFatCellListener::onItemClick, formCellListener = formCellListener)
            )
            .addDelegate(HeightSpinnerDelegate(bodyFatCellListener))
            .addDelegate(BaseButtonDelegate(bodyFatCellListener::onButtonClicked))
        // The adapter keeps the caller's list itself, not a copy, so the edits below also change
        // that list.
        items = list
    }

    /**
     * Position of the input row with this label, or -1.
     */
    fun getIndexOf(key: String): Int = items.indexOfFirst { it is UserInputCell && it.key == key }

    fun removeIndexOf(index: Int) {
        // removeAt throws for an index outside 0 until size, so a -1 returned by getIndexOf must
        // be checked first.
        items.removeAt(index)
        notifyItemRemoved(index)
    }

    fun addAtIndex(index: Int, cell: Cell) {
        items.add(index, cell)
        notifyItemInserted(index)
    }

    interface BodyFatCellListener {
        fun onItemClick(selectedText: String, cell: Cell, position: Int)
        fun onButtonClicked()
    }
}
