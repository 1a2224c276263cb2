/*
 * Combines a comparison header delegate with a card delegate; only the card delegate is given the
 * click listener.
 */
package com.seltafen.fitness.ui.checkin.adapter

import com.seltafen.fitness.modules.checkin.models.ComparisonValueModel
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.delegates.checkInComparisonHeaderDelegate
import com.seltafen.fitness.ui.checkin.adapter.delegates.comparisonCardDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The measurements of two compared check-ins, one card each.
 */
class ComparisonMeasurementAdapter(listener: CellClickListener) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(checkInComparisonHeaderDelegate())
            .addDelegate(comparisonCardDelegate(listener))
        items = emptyList()
    }

    /**
     * Replaces the whole list, then refreshes every row.
     */
    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }

    /**
     * Receives the ComparisonValueModel of the tapped card.
     */
    interface CellClickListener {
        fun onCellClick(comparisonModel: ComparisonValueModel)
    }
}
