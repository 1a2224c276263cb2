/*
 * Shows the intro screen's transformation rail through one delegate, whose taps go to the given
 * cell click listener.
 */
package com.seltafen.fitness.intro.adapters

import com.seltafen.fitness.intro.delegates.IntroTransformationItemDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The transformations rail of the intro screen.
 */
class IntroTransformationAdapter(onCellClickListener: OnCellClickListner) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(IntroTransformationItemDelegate(onCellClickListener))
    }

    /**
     * Replaces the rail's cells and redraws every row; this is the only way they are set.
     */
    fun setData(cells: List<Cell>) {
        setItems(cells)
        notifyDataSetChanged()
    }
}
