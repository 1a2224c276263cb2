package com.seltafen.fitness.ui.checkin.adapter

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.delegates.CheckInPictureDelegate
import com.seltafen.fitness.ui.genericDelegates.FormCellListener
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The photos of a check-in being viewed or edited.
 */
class CheckInPictureAdapter(
    private val listener: CheckInPictureCellListener,
    private val isEditable: Boolean
) : ListDelegationAdapter<List<Cell>>() {

    init {
        items = emptyList()
    }

    /**
     * photoWidth is in pixels; the photo delegate is (re)made with it.
     */
    fun setData(cells: List<Cell>, photoWidth: Int) {
        delegatesManager.addDelegate(0, true, CheckInPictureDelegate(photoWidth, listener, isEditable))
        items = cells
        notifyDataSetChanged()
    }

    interface CheckInPictureCellListener : FormCellListener {
        fun onImageDeleteClicked(cell: Cell, position: Int)
    }
}
