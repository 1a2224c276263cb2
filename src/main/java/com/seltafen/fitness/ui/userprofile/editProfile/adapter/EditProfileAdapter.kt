/*
 * Renders the edit-profile form from four delegates. Each delegate's callback is adapted to one of
 * the two CellClickListener instances passed in; these may be the same object, since both
 * parameters share a type. Rows start empty and arrive through setData.
 */
package com.seltafen.fitness.ui.userprofile.editProfile.adapter

import com.seltafen.fitness.modules.profile.view.delegate.editProfileDelegate.HeightSpinnerDelegate
import com.seltafen.fitness.modules.profile.view.delegate.editProfileDelegate.ProfilePicDelegate
import com.seltafen.fitness.modules.profile.view.delegate.editProfileDelegate.UserProfileInputDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericDelegates.CellFormInputSpinnerDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The edit-profile form; taps on spinners go to itemClickListener, photo and date taps to
 * cellItemClickListener.
 */
class EditProfileAdapter(
    itemClickListener: CellClickListener,
    cellItemClickListener: CellClickListener
) : ListDelegationAdapter<List<Cell>>() {

    /**
     * Kept as a public property, unlike the other delegates, so callers can reach the photo
     * delegate directly. A null cell in its callback is dropped.
     */
    val delegate = ProfilePicDelegate { actionKey, cell, position ->
        cell?.let { cellItemClickListener.onCellItemClick(actionKey, it, position) }
    }

    init {
        // The input spinner delegate gets two callbacks. Chosen text, with the cell and position,
        // goes to onCellItemClick; a bare cell tap goes to onItemClick.
        delegatesManager.addDelegate(delegate)
            .addDelegate(UserProfileInputDelegate { actionKey, cell, position ->
                cell?.let { cellItemClickListener.onCellItemClick(actionKey, it, position) }
            })
            .addDelegate(CellFormInputSpinnerDelegate(
                { text, cell, position -> cellItemClickListener.onCellItemClick(text, cell, position) },
                { itemClickListener.onItemClick(it) }
            ))
            .addDelegate(HeightSpinnerDelegate { itemClickListener.onItemClick(it) })
        items = emptyList()
    }

    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }

    interface CellClickListener {
        fun onItemClick(cell: Cell)
        fun onCellItemClick(selectedText: String, cell: Cell, position: Int)
    }
}
