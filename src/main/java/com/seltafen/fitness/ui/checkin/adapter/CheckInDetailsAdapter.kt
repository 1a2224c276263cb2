/*
 * Asks a header delegate and a detail delegate which of them handles each cell, and gives both the
 * same DetailCellListener.
 */
package com.seltafen.fitness.ui.checkin.adapter

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.delegates.checkInDetailDelegate
import com.seltafen.fitness.ui.checkin.adapter.delegates.checkInHeaderDelegate
import com.seltafen.fitness.ui.progress.adapter.DetailCellListener
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The check-in timeline: the check-in card, then past check-ins.
 */
class CheckInDetailsAdapter(listener: DetailCellListener) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(checkInHeaderDelegate(listener))
            .addDelegate(checkInDetailDelegate(listener))
        // Gives the adapter a non-null list before setData is first called.
        items = emptyList()
    }

    /**
     * Replaces the whole list and redraws every row, with no diffing.
     */
    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }
}
