/*
 * Turns each TitleCell in a mixed Cell list into a row inflated from cell_title, writing the title
 * model's text into tvTitle. The delegates manager asks isForViewType about each item, and only
 * TitleCells get this delegate. onCreateViewHolder then inflates the row and onBindViewHolder
 * fills it.
 */
package com.seltafen.fitness.ui.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.layoutCells.TitleCell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * Adapter delegate for a section title.
 */
class TitleDelegate :
        AbsListItemAdapterDelegate<TitleCell, Cell, TitleDelegate.CardAdapterViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is TitleCell

    class CardAdapterViewHolder(itemView: View) :
        androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        fun bind(item: TitleCell) = with(itemView) {
            findViewById<AppCompatTextView>(R.id.tvTitle).text = item.titleModel.title
        }
    }

    /**
     * Inflated with attachToRoot false so the RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup) =
        CardAdapterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_title, parent, false))

    /**
     * Payloads are ignored, so every bind, partial or not, rewrites the full title.
     */
    override fun onBindViewHolder(
        item: TitleCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }
}
