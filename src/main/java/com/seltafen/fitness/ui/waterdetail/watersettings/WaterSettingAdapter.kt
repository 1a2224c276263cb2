package com.seltafen.fitness.ui.waterdetail.watersettings

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.waterdetail.delegate.AddWaterDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The water settings form; its rows are edited in place and read back from items on save.
 */
class WaterSettingAdapter : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(AddWaterDelegate())
        items = emptyList()
    }

    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }
}
