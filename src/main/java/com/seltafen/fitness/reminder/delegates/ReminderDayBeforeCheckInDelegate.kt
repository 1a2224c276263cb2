/*
 * Renders DayBeforeCheckInCell as a row holding a switch whose checked state comes from the cell's
 * enabled flag. The adapter selects this delegate through isForViewType, inflates
 * item_reminder_day_before_checkin for new holders, and calls bind on every bind, so the switch
 * always reflects the cell currently bound. The delegate is built with an OnCellUpdateListener.
 */
package com.seltafen.fitness.reminder.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.reminder.DayBeforeCheckInCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellUpdateListener
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class ReminderDayBeforeCheckInDelegate(
    val onCellUpdateListener: OnCellUpdateListener,
) :
    AbsListItemAdapterDelegate<DayBeforeCheckInCell, Cell, ReminderDayBeforeCheckInDelegate.CardAdapterViewHolder>() {

    /**
     * Only the item's class is checked; the list and position play no part.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is DayBeforeCheckInCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reminder_day_before_checkin, parent, false)
        return CardAdapterViewHolder(view)
    }

    /**
     * Payloads are ignored, so any change to the item rebinds the full row.
     */
    override fun onBindViewHolder(
        item: DayBeforeCheckInCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>,
    ) {
        holder.bind(item)
    }

    inner class CardAdapterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(item: DayBeforeCheckInCell) {
            // isChecked is written on every bind because a recycled holder would otherwise keep
            // the switch state of the previous cell.
            itemView.findViewById<SwitchCompat>(R.id.reminderSwitch).isChecked = item.enabled

            itemView.findViewById<SwitchCompat>(R.id.reminderSwitch).setOnClickListener {

            }
        }
    }
}
