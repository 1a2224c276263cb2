/*
 * Renders AddMoreListReminderCell rows inside a Cell list and passes taps to the listener it is
 * given. The host adapter calls isForViewType for each item to choose this delegate, then
 * onCreateViewHolder once per new holder, then onBindViewHolder on every bind, where bind sets the
 * title and the click handler.
 */
package com.seltafen.fitness.reminder.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.reminder.AddMoreListReminderCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class ReminderAddMoreDelegate(
    val onCellSelectListener: OnCellSelectListener,
) :
    AbsListItemAdapterDelegate<AddMoreListReminderCell, Cell, ReminderAddMoreDelegate.CardAdapterViewHolder>() {

    /**
     * Only the item's type decides the match; the list and the position are not consulted.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is AddMoreListReminderCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reminder_add, parent, false)
        return CardAdapterViewHolder(view)
    }

    /**
     * Payloads are ignored, so partial updates get a full rebind.
     */
    override fun onBindViewHolder(
        item: AddMoreListReminderCell,
        holder: ReminderAddMoreDelegate.CardAdapterViewHolder,
        payloads: MutableList<Any>,
    ) {
        holder.bind(item)
    }

    /**
     * The holder is inner so that bind can reach the delegate's onCellSelectListener.
     */
    inner class CardAdapterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(item: AddMoreListReminderCell) {
            itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text = item.name
            // The listener is replaced on each bind, so a recycled holder reports the cell bound
            // to it now rather than an earlier one.
            itemView.setOnClickListener {
                onCellSelectListener.onCellSelected(item)
            }
        }
    }
}
