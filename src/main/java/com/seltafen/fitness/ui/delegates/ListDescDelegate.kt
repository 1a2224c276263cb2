/*
 * Joins the strings of a ListDescModel into one comma-separated line in the tvDesc view of
 * cell_list_desc. The delegate claims ListDescCell items and binds the listDescModel the cell
 * holds.
 */
package com.seltafen.fitness.ui.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.support.model.layoutModels.ListDescModel
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.layoutCells.ListDescCell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class ListDescDelegate :
        AbsListItemAdapterDelegate<ListDescCell, Cell, ListDescDelegate.CardAdapterViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is ListDescCell


    class CardAdapterViewHolder(itemView: View) :
        androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        fun bind(item: ListDescModel) = with(itemView) {
            // tvDesc is cleared first, so a null or empty list shows no text from an earlier
            // bind.
            findViewById<AppCompatTextView>(R.id.tvDesc).text = ""
            // The loop builds the line in the TextView itself. Index 0 replaces the text, and each
            // later index appends ", " and the next element, read back through text.toString().
            // For example, ["Eggs", "Milk", "Oats"] gives "Eggs, Milk, Oats", and a one-element
            // list gives that element alone.
            if (item.descList != null) {
                for (i in 0 until (item.descList?.size?:0)) {
                    if (i == 0) {
                        findViewById<AppCompatTextView>(R.id.tvDesc).text = item.descList?.getOrNull(i)
                    }
                    else{
                        findViewById<AppCompatTextView>(R.id.tvDesc).text = findViewById<AppCompatTextView>(R.id.tvDesc).text.toString() +", " + item.descList?.getOrNull(i)
                    }

                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup) =
        CardAdapterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_list_desc, parent, false))

    override fun onBindViewHolder(
        item: ListDescCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        // Only the model inside the cell reaches the holder; the cell's other members and the
        // payloads are not read.
        holder.bind(item.listDescModel)
    }
}
