/*
 * Shows a reminder interval cell as a row with a title and a spinner, one of several delegates an
 * adapter chooses from by cell type. The adapter checks isForViewType, inflates the row in
 * onCreateViewHolder and passes the cell to the holder's bind. A spinner pick writes the chosen
 * option back into that same cell object and reports it to the listener given to the constructor.
 */
package com.seltafen.fitness.reminder.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.reminder.ReminderIntervalPickerCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellUpdateListener
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class ReminderIntervalPickerDelegate(
    val onCellUpdateListener: OnCellUpdateListener
) :
    AbsListItemAdapterDelegate<ReminderIntervalPickerCell, Cell,
            ReminderIntervalPickerDelegate.CardAdapterViewHolder>() {

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is ReminderIntervalPickerCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        return CardAdapterViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_reminder_mode_picker, parent, false)
        )
    }

    override fun onBindViewHolder(
        item: ReminderIntervalPickerCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class CardAdapterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: ReminderIntervalPickerCell) {
            itemView.apply {
                // The listener is replaced on each bind, so it captures the cell now shown, and a
                // recycled row stops writing into the cell it showed before.
                this.findViewById<Spinner>(R.id.reminderSpinner).onItemSelectedListener =
                    object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            p0: AdapterView<*>?,
                            p1: View?,
                            p2: Int,
                            p3: Long
                        ) {
                            // A position outside the list yields null and returns without changing
                            // or reporting the cell; with three options, position 3 ends here.
                            item.selectedItem = item.list.getOrNull(p2) ?: return
                            onCellUpdateListener.onCellUpdated(item)
                        }

                        override fun onNothingSelected(p0: AdapterView<*>?) {
                        }
                    }
                findViewById<AppCompatTextView>(R.id.tvTitle).text = item.name
                // With an empty list the spinner keeps the adapter it already had, which on a
                // recycled row holds the previous cell's options.
                if (item.list.isNotEmpty()) {
                    val designArrayAdapter =
                        ArrayAdapter(context, R.layout.item_serving_spinner, item.list)
                    designArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
                    findViewById<Spinner>(R.id.reminderSpinner).adapter = designArrayAdapter
                    // If selectedItem is not in the list, indexOf gives -1 and that value is
                    // passed to setSelection.
                    findViewById<Spinner>(R.id.reminderSpinner).setSelection(item.list.indexOf(item.selectedItem))
                }
            }
        }
    }
}
