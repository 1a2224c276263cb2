/*
 * Shows photo slots through one delegate that reports a slot's tap or its photo's delete by
 * position; setData replaces all slots and redraws them.
 */
package com.seltafen.fitness.ui.onboarding.adapter

import com.seltafen.fitness.modules.profile.onboarding.view.delegate.PhotoDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The front, side and back photo slots of the photos step.
 */
class PhotosAdapter(itemButtonClick: ItemButtonClick) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(
            PhotoDelegate(itemButtonClick::onItemClick, itemButtonClick::onPhotoDelete)
        )
    }

    fun setData(list: List<Cell>) {
        items = list
        notifyDataSetChanged()
    }

    interface ItemButtonClick {
        /**
         * Positions are indexes into the list last given to setData.
         */
        fun onItemClick(position: Int)
        fun onPhotoDelete(position: Int)
    }
}
