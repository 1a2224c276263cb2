/*
 * Renders the unit system spinner and one spinner per quantity. The first spinner's selected text
 * goes to onItemSelected, and each value spinner's choice goes to onValueSelected with its cell.
 * The list is fixed at construction.
 */
package com.seltafen.fitness.ui.userprofile.adapter

import com.seltafen.fitness.modules.profile.cell.unitsystem.UnitValueSpinnerCell
import com.seltafen.fitness.modules.profile.view.delegate.unitsystem.UnitSystemSpinnerDelegate
import com.seltafen.fitness.modules.profile.view.delegate.unitsystem.UnitValueSpinnerDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The unit system picker and the unit of each quantity.
 */
class UnitSystemAdapter(items: List<Cell>, listener: CellListener) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(UnitSystemSpinnerDelegate { listener.onItemSelected(it) })
            .addDelegate(UnitValueSpinnerDelegate { pair, cell -> listener.onValueSelected(pair, cell) })
        this.items = items
    }

    interface CellListener {
        fun onItemSelected(selectedText: String)
        /**
         * selectedText is the pair of strings from UnitValueSpinnerDelegate, passed on unchanged
         * with its cell.
         */
        fun onValueSelected(selectedText: Pair<String, String>, valueCell: UnitValueSpinnerCell)
    }
}
