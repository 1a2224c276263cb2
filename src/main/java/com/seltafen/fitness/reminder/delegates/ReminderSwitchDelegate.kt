/*
 * Shows a reminder switch cell as a titled on/off switch and writes the user's toggle back into
 * the cell, reporting it to the listener given to the constructor.
 */
package com.seltafen.fitness.reminder.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.reminder.ReminderSwitchCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellUpdateListener
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class ReminderSwitchDelegate(val onCellUpdateListener: OnCellUpdateListener) :
    AbsListItemAdapterDelegate<ReminderSwitchCell, Cell, ReminderSwitchDelegate.CardAdapterViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is ReminderSwitchCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        return CardAdapterViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_reminder_switch, parent, false)
        )
    }

    override fun onBindViewHolder(
        item: ReminderSwitchCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: ReminderSwitchCell) {
            itemView.apply {
                findViewById<SwitchCompat>(R.id.reminderSwitch).text = item.title
                // The switch shows whether the reminder is on; a tap turns it on or off and
                // reports the cell.
                findViewById<SwitchCompat>(R.id.reminderSwitch).isChecked = item.enabled
                // A click listener is used rather than a checked-change one, so setting isChecked
                // during bind reports nothing; only a user tap does.
                findViewById<SwitchCompat>(R.id.reminderSwitch).setOnClickListener {
                    // By the time the click listener runs the switch has already toggled, so
                    // isChecked holds the new state.
                    item.enabled = (it as SwitchCompat).isChecked
                    onCellUpdateListener.onCellUpdated(item)
                }
            }
        }
    }
}
