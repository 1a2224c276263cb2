/*
 * Shows BMR tiles through one delegate wired to the listener's two callbacks; updateArray replaces
 * the list and redraws every tile.
 */
package com.seltafen.fitness.ui.onboarding.adapter

import com.seltafen.fitness.modules.profile.onboarding.view.delegate.BmrTilesDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * Option tiles of a BMR question.
 */
class BmrTileAdapter(list: List<Cell>, itemButtonClick: ItemButtonClick) :
    ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(
            BmrTilesDelegate(itemButtonClick::onItemClick, itemButtonClick::onCurrentTileSelected)
        )
        // The list is assigned during construction, before any RecyclerView observes the adapter,
        // so no notify call is needed here.
        items = list
    }

    fun updateArray(list: List<Cell>) {
        items = list
        notifyDataSetChanged()
    }

    interface ItemButtonClick {
        fun onItemClick(position: Int, isUserAdded: Boolean)
        fun onCurrentTileSelected(pos: Int)
    }
}
