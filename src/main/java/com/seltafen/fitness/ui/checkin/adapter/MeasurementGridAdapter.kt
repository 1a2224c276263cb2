/*
 * Has one measurement delegate that is given the tile width at construction. setData replaces the
 * list and redraws every row.
 */
package com.seltafen.fitness.ui.checkin.adapter

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.delegates.checkInMeasurementDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * A check-in's measurement values in a grid of imageWidth-wide tiles.
 */
class MeasurementGridAdapter(imageWidth: Int) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(checkInMeasurementDelegate(imageWidth))
        items = emptyList()
    }

    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }
}
