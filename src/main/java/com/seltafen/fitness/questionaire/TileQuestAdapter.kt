/*
 * Shows option tiles through TileQuestDelegate and an add tile defined inline. Tapping the add
 * tile marks its cell selected, calls onAddClicked and rebinds it so a text box appears; typed
 * text is kept on the AddTileCell, and Done with non-empty text passes it to onItemAdded. update
 * replaces the list as a whole.
 */
package com.seltafen.fitness.questionaire

import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.widget.doAfterTextChanged
import com.seltafen.fitness.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.seltafen.repository.data.AddTileCell
import com.seltafen.repository.data.OptionCell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

/**
 * The option tiles of a select question, and the tile for typing an own answer.
 */
class TileQuestAdapter(
    addTileListener: AddTileListener,
    onCellClickListner: OnCellClickListner,
    tileQuestListener: TileQuestListener
) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(TileQuestDelegate(onCellClickListner, tileQuestListener))
            .addDelegate(adapterDelegateLayoutContainer<AddTileCell, Cell>(R.layout.tile_add_cell) {
                // Runs once per created view holder; the listeners below read item, which is the
                // cell bound at the time of the event.
                val editText = itemView.findViewById<AppCompatEditText>(R.id.etAdd)
                fun bindTile() {
                    itemView.findViewById<AppCompatTextView>(R.id.tvAdd).visibility =
                        if (item.isSelected) View.INVISIBLE else View.VISIBLE
                    editText.visibility = if (item.isSelected) View.VISIBLE else View.GONE
                    // Sets the text only when it differs, so rebinding while the user types keeps
                    // the cursor in place; a null text counts as empty.
                    if (editText.text.toString() != (item.text ?: "")) editText.setText(item.text)
                }
                editText.doAfterTextChanged { item.text = it?.toString() }
                editText.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId != EditorInfo.IME_ACTION_DONE || item.text.isNullOrEmpty()) return@setOnEditorActionListener false
                    addTileListener.onItemAdded(item.text!!)
                    true
                }
                itemView.findViewById<CardView>(R.id.cvTile).setOnClickListener {
                    item.isSelected = true
                    addTileListener.onAddClicked()
                    // Rebinds after selecting so the text box shows at once.
                    bindTile()
                }
                bind { bindTile() }
            })
        items = emptyList()
    }

    fun update(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }

    interface AddTileListener {
        fun onItemAdded(text: String)
        fun onAddClicked()
    }

    interface TileQuestListener {
        fun onDelete(optionCell: OptionCell)
    }
}
