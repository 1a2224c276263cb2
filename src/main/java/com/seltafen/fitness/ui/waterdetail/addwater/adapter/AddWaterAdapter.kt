/*
 * Holds the add-water rows in one delegate. It starts empty, and setData replaces the list and
 * redraws every row.
 */
package com.seltafen.fitness.ui.waterdetail.addwater.adapter

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.waterdetail.delegate.AddWaterDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The add-water form: amount and time rows.
 */
class AddWaterAdapter : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(AddWaterDelegate())
        // An empty list gives zero rows until setData is called.
        items = emptyList()
    }

    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }
}
