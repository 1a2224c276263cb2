package com.seltafen.fitness.ui.waterdetail.adapter

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.seltafen.fitness.ui.waterdetail.delegate.WaterHomeListDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The day's water logs; a tap on a row goes to the listener.
 */
class WaterHomeListAdapter(listener: OnCellClickListner?) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(WaterHomeListDelegate(listener))
        items = emptyList()
    }

    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }
}
