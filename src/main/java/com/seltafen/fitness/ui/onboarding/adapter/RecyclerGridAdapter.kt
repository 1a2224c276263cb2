/*
 * Shows grid tiles through one delegate that passes the tapped tile's position to onGridItemClick.
 */
package com.seltafen.fitness.ui.onboarding.adapter

import com.seltafen.fitness.modules.profile.onboarding.view.delegate.GridItemDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The tiles of a grid step.
 */
class RecyclerGridAdapter(onGridItemClick: OnGridItemClick) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(GridItemDelegate(onGridItemClick::onGridItemClick))
    }

    fun setData(list: List<Cell>) {
        items = list
    }

    interface OnGridItemClick {
        /**
         * pos is the tile's index in the list given to setData.
         */
        fun onGridItemClick(pos: Int)
    }
}
