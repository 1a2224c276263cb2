/*
 * Shows the share screen's overlay options. A header delegate, built with the library's
 * layout-container DSL from a shared predicate and binder, sits alongside a selection delegate
 * that forwards taps to ShareOverlayListener.
 */
package com.seltafen.fitness.ui.checkin.adapter

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.delegate.MeasurementHeaderCell
import com.seltafen.fitness.modules.checkin.models.ShareOverlayModel
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.delegates.ShareHeaderDelegateBinder
import com.seltafen.fitness.ui.checkin.adapter.delegates.ShareHeaderDelegatePredicate
import com.seltafen.fitness.ui.checkin.adapter.delegates.shareSelectionDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

/**
 * The overlay choices of the share screen under their header.
 */
class CheckInShareAdapter(listener: ShareOverlayListener) : ListDelegationAdapter<List<Cell>>() {

    init {
        // Inflates item_comparison_header for the cells that ShareHeaderDelegatePredicate accepts
        // and binds them with ShareHeaderDelegateBinder.
        delegatesManager.addDelegate(
            adapterDelegateLayoutContainer<MeasurementHeaderCell, Cell>(
                R.layout.item_comparison_header, ShareHeaderDelegatePredicate, block = ShareHeaderDelegateBinder
            )
        ).addDelegate(shareSelectionDelegate(listener))
        items = emptyList()
    }

    /**
     * Replaces the list and redraws all rows.
     */
    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }

    /**
     * Receives the position of the tapped row together with its overlay model.
     */
    interface ShareOverlayListener {
        fun onOverlayClick(position: Int, shareOverlayModel: ShareOverlayModel)
    }
}
