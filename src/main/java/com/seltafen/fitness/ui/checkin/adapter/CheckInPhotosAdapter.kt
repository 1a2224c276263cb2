/*
 * Has a single image delegate, built once in the constructor from the screen source, listener,
 * pixel width and corner radius, which draws the cells given to setData.
 */
package com.seltafen.fitness.ui.checkin.adapter

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.delegates.CheckInImageDelegate
import com.seltafen.fitness.ui.checkin.adapter.delegates.CheckInImageSource
import com.seltafen.fitness.ui.progress.adapter.DetailCellListener
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * A check-in's photo strip; imageWidth is in pixels, cornerRadius in dp.
 */
class CheckInPhotosAdapter(
    imageSource: CheckInImageSource,
    listener: DetailCellListener,
    imageWidth: Int,
    cornerRadius: Int
) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(CheckInImageDelegate(imageSource, listener, imageWidth, cornerRadius))
        items = emptyList()
    }

    /**
     * Swaps in the new list and refreshes all rows at once.
     */
    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }
}
