/*
 * Shows flex box chips through one delegate that reports a chip's tap or its delete tap to the
 * listener by position.
 */
package com.seltafen.fitness.ui.onboarding.adapter

import com.seltafen.fitness.modules.profile.onboarding.view.delegate.FlexBoxDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The chips of a flex box step.
 */
class FlexBoxAdapter(flexItemClicks: FlexItemClicks) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(
            FlexBoxDelegate(flexItemClicks::onItemClick, flexItemClicks::onDeleteItemClick)
        )
    }

    fun setData(list: List<Cell>) {
        items = list
        // Redraws every chip, since the new list may differ at any position.
        notifyDataSetChanged()
    }

    interface FlexItemClicks {
        fun onItemClick(position: Int)
        fun onDeleteItemClick(position: Int)
    }
}
