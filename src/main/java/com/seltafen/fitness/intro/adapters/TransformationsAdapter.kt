/*
 * Lists the full transformations screen with one delegate, built from the click listener and the
 * hosting activity.
 */
package com.seltafen.fitness.intro.adapters

import androidx.fragment.app.FragmentActivity
import com.seltafen.fitness.intro.delegates.TransformationItemDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The transformations screen.
 */
class TransformationsAdapter(onCellClickListener: OnCellClickListner, fragmentActivity: FragmentActivity) : ListDelegationAdapter<List<Cell>>() {

    init {
        // The activity goes only to the delegate; the adapter keeps no reference of its own.
        delegatesManager.addDelegate(TransformationItemDelegate(onCellClickListener, fragmentActivity))
    }

    /**
     * Replaces the list and redraws all rows.
     */
    fun update(cells: List<Cell>) {
        setItems(cells)
        notifyDataSetChanged()
    }
}
