/*
 * Shows a key and value row with an optional bottom border for each ListDisplayCell. A full bind
 * sets all three, while a bind carrying payloads takes the first payload as a
 * CellListDisplayPayload and updates only the value text. The key and the border stay as they were
 * on that partial update.
 */
package com.seltafen.fitness.ui.genericDelegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericCells.ListDisplayCell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.cell_list_display.view.*

class CellListDisplayDelegate :
    AbsListItemAdapterDelegate<ListDisplayCell, Cell, CellListDisplayDelegate.ListDisplayViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup): ListDisplayViewHolder {
        return ListDisplayViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.cell_list_display,
                parent,
                false
            )
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is ListDisplayCell
    }

    override fun onBindViewHolder(
        item: ListDisplayCell,
        holder: ListDisplayViewHolder,
        payloads: MutableList<Any>
    ) {
        // Payloads arrive from a change notification that carries one; only the first is read, and
        // a payload of any other type makes the as cast throw.
        if (payloads.isNotEmpty() && payloads.size>0){
            val cellListDisplayPayload =payloads[0] as CellListDisplayPayload
            holder.itemView.tvValue.text = cellListDisplayPayload.value
        }else{
            holder.bind(item.key, item.value, item.border)
        }
    }

    class ListDisplayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
         /**
          * Both border states are set on every call, so a reused view never keeps the border of
          * the cell it showed before.
          */
         fun bind(key: String, value: String, border: Boolean) {
            itemView.tvKey.text = key
            itemView.tvValue.text = value
            if(border){
                itemView.bottomBorder.visibility = View.VISIBLE
            }else{
                // INVISIBLE keeps the border's space, so the row has the same height with or
                // without a border.
                itemView.bottomBorder.visibility = View.INVISIBLE
            }

        }
    }
}
