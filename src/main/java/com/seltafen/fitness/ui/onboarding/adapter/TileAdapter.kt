/*
 * Renders a question's tiles with three delegates: plain tiles, the add-option tile and tiles with
 * an image, each chosen by cell type. Taps, edits, deletes and typed text go to the two listeners.
 * updateArray passes the user-added values to the plain-tile delegate and then redraws.
 */
package com.seltafen.fitness.ui.onboarding.adapter

import com.seltafen.fitness.modules.profile.onboarding.view.delegate.TileAddCellDelegate
import com.seltafen.fitness.modules.profile.onboarding.view.delegate.TileWithImageDelegate
import com.seltafen.fitness.modules.profile.onboarding.view.delegate.TilesDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * Option tiles of a select question, the tile to add an own option, and goal tiles.
 */
class TileAdapter(
    list: List<Cell>,
    itemButtonClick: ItemButtonClick,
    onTileItemEdited: OnTileItemEdited
) : ListDelegationAdapter<List<Cell>>() {

    /**
     * Unlike the other delegates, this one is kept in a field because updateArray must reach it
     * after construction.
     */
    private val tilesDelegate = TilesDelegate(
        itemButtonClick::onItemClick,
        onTileItemEdited::onItemEdited,
        itemButtonClick::onItemDelete,
        itemButtonClick::onCurrentTileSelected
    )

    init {
        delegatesManager.addDelegate(tilesDelegate)
            .addDelegate(TileAddCellDelegate(itemButtonClick::onItemAdd, itemButtonClick::onAddTextChanged))
            .addDelegate(TileWithImageDelegate(itemButtonClick::onItemClick))
        items = list
    }

    /**
     * The options the user added for this question: those tiles can be edited and deleted.
     */
    fun updateArray(addedData: ArrayList<String>) {
        tilesDelegate.getArrayData(addedData)
        notifyDataSetChanged()
    }

    interface ItemButtonClick {
        fun onItemClick(position: Int, isUserAdded: Boolean)
        fun onItemAdd(value: String)
        fun onItemDelete(pos: Int)
        fun onCurrentTileSelected(pos: Int)
        fun onAddTextChanged(value: String)
    }

    interface OnTileItemEdited {
        /**
         * Gets the new text, the tile's position and the text it replaced.
         */
        fun onItemEdited(value: String, pos: Int, oldValue: String)
    }
}
