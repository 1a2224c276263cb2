/*
 * Its single date-selection delegate reports taps through a ShareOverlayListener declared here,
 * separate from the share adapter's interface of the same shape.
 */
package com.seltafen.fitness.ui.checkin.adapter

import com.seltafen.fitness.modules.checkin.models.ShareOverlayModel
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.delegates.selectDateSelectionDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The check-in dates to pick two of for a comparison.
 */
class SelectCheckInAdapter(listener: ShareOverlayListener) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(selectDateSelectionDelegate(listener))
        items = emptyList()
    }

    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }

    /**
     * Receives the tapped position and its ShareOverlayModel.
     */
    interface ShareOverlayListener {
        fun onOverlayClick(position: Int, shareOverlayModel: ShareOverlayModel)
    }
}
