/*
 * Shows a list of cells through the one CidItemDelegate, which gets the click listener; update
 * swaps in the whole list and redraws every row.
 */
package com.seltafen.fitness

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The coaches (companies) an account belongs to, one CidItemCell each.
 */
class CidItemAdapter(onCellClickListener: OnCellClickListner) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(CidItemDelegate(onCellClickListener))
    }

    fun update(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }
}
