/*
 * Shows each reminder type cell as a tappable row with a title, an icon and a divider, for an
 * adapter that chooses delegates by cell type. bind sets the views from the cell, and a tap hands
 * the cell to the select listener given to the constructor, leaving what follows to that listener.
 */
package com.seltafen.fitness.reminder.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.reminder.ReminderTypeCell
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.seltafen.repository.data.ReminderType
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class ReminderItemDelegate(val onCellSelectListener: OnCellSelectListener) : AbsListItemAdapterDelegate<ReminderTypeCell, Cell, ReminderItemDelegate.CardAdapterViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is ReminderTypeCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        return CardAdapterViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_reminder_type, parent, false)
        )
    }

    override fun onBindViewHolder(
        item: ReminderTypeCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: ReminderTypeCell) {
            itemView.apply {
                findViewById<AppCompatTextView>(R.id.tvTitle).text = item.typeName
                // The icon view is passed to Visibility with a condition that is false only for a
                // custom reminder, and the divider with one that is false only for the last cell.
                Visibility(
                    item.reminderType !is ReminderType.CustomReminder,
                    findViewById(R.id.ivIcon)
                )
                Visibility(
                    !item.isLast,
                    findViewById(R.id.divider)
                )
                findViewById<AppCompatImageView>(R.id.ivIcon).setImageResource(
                    when (item.reminderType) {
                        ReminderType.Nutrition -> R.drawable.ic_reminder_food


                        ReminderType.CheckIn -> R.drawable.ic_reminder_check_in


                        ReminderType.Measurement -> R.drawable.ic_reminder_measurement

                        ReminderType.Water -> R.drawable.ic_reminder_water

                        else -> R.drawable.ic_reminder_workout
                    }
                )
                // The click listener is reset on each bind, so a recycled row reports the cell it
                // now shows rather than an earlier one.
                setOnClickListener {
                    onCellSelectListener.onCellSelected(item)
                }
            }
        }
    }
}
