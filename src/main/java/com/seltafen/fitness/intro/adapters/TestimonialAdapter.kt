/*
 * Lists the full testimonials screen with a single delegate that passes taps to the given
 * listener.
 */
package com.seltafen.fitness.intro.adapters

import com.seltafen.fitness.intro.delegates.TestimonialItemDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The testimonials screen.
 */
class TestimonialAdapter(onCellClickListener: OnCellClickListner) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(TestimonialItemDelegate(onCellClickListener))
    }

    /**
     * Replaces the list and redraws every row, with no diffing.
     */
    fun update(cells: List<Cell>) {
        setItems(cells)
        notifyDataSetChanged()
    }
}
