/*
 * Lists feedback channel rows and a cancel row through two delegates that report taps to the same
 * listener; setData replaces the list and redraws all rows, and the list starts empty.
 */
package com.seltafen.fitness.account

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * Feedback channels followed by the Cancel row.
 */
class FeedbackChannelAdapter(onCellClickListner: OnCellClickListner) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(FeedbackChannelDelegate(onCellClickListner))
            .addDelegate(CancelDelegate(onCellClickListner))
        items = emptyList()
    }

    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }
}
