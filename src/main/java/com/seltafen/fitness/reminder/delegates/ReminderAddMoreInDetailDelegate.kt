/*
 * Renders AddMoreDetailReminderCell rows in a Cell list and reports taps to the injected listener.
 * It uses the same item_reminder_add layout as the list-screen delegate and differs from it only
 * in the cell type it claims. For each item the adapter picks a delegate through isForViewType,
 * inflates a holder when none can be reused, and calls bind to set the name and click handler.
 */
package com.seltafen.fitness.reminder.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.reminder.AddMoreDetailReminderCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class ReminderAddMoreInDetailDelegate(
    val onCellSelectListener: OnCellSelectListener,
) :
    AbsListItemAdapterDelegate<AddMoreDetailReminderCell, Cell, ReminderAddMoreInDetailDelegate.CardAdapterViewHolder>() {

    /**
     * The match is decided by type alone, so this cell must not also be claimed by another
     * delegate in the same adapter.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is AddMoreDetailReminderCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reminder_add, parent, false)
        return CardAdapterViewHolder(view)
    }

    /**
     * Payloads are not read, so every bind redraws the whole row.
     */
    override fun onBindViewHolder(
        item: AddMoreDetailReminderCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>,
    ) {
        holder.bind(item)
    }

    inner class CardAdapterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(item: AddMoreDetailReminderCell) {
            itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text = item.name
            // The listener is set again on each bind, so a reused holder sends the item currently
            // shown, not a stale one.
            itemView.setOnClickListener {
                onCellSelectListener.onCellSelected(item)
            }
        }
    }
}
