/*
 * Lists FAQ questions with one delegate that reports taps to the given listener.
 */
package com.seltafen.fitness.intro.adapters

import com.seltafen.fitness.intro.delegates.FAQItemDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The questions of the FAQ screen.
 */
class FAQAdapter(onCellClickListener: OnCellClickListner) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(FAQItemDelegate(onCellClickListener))
    }

    /**
     * Replaces the list through the library setter and redraws every row.
     */
    fun update(cells: List<Cell>) {
        setItems(cells)
        notifyDataSetChanged()
    }
}
