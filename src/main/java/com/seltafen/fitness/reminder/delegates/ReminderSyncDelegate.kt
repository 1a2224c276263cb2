/*
 * Renders a sync reminder cell as one row in a RecyclerView built from adapter delegates. The
 * delegate claims list items that are SyncReminderCell, inflates the item_reminder_sync layout
 * into a view holder, and on each bind copies the cell's checked state onto the switch. Binding
 * ignores payloads, so partial updates redraw the row the same way as full binds.
 */
package com.seltafen.fitness.reminder.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.reminder.SyncReminderCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellUpdateListener
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import kotlinx.android.synthetic.main.item_reminder_sync.view.*

class ReminderSyncDelegate(val onCellUpdateListener: OnCellUpdateListener) :
    AbsListItemAdapterDelegate<SyncReminderCell, Cell, ReminderSyncDelegate.CardAdapterViewHolder>() {

    // The adapter asks each delegate in turn about items of the shared Cell list; returning true
    // only for SyncReminderCell routes those items here.
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is SyncReminderCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        return CardAdapterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_reminder_sync, parent, false))
    }

    override fun onBindViewHolder(item: SyncReminderCell, holder: CardAdapterViewHolder, payloads: MutableList<Any>) {
        holder.bind(item)
    }

    inner class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: SyncReminderCell) {
            itemView.apply {
                reminderSwitch.isChecked = item.isChecked
                reminderSwitch.setOnClickListener {
                }
            }
        }
    }
}
