/*
 * Shows a reminder mode cell as a row with a title and a spinner, one of several delegates an
 * adapter chooses from by cell type. The adapter checks isForViewType, inflates the row in
 * onCreateViewHolder and passes the cell to the holder's bind, which fills the views from the
 * cell. A spinner pick writes the chosen option back into that same cell object and reports it to
 * the listener given to the constructor.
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
import com.seltafen.fitness.modules.reminder.ReminderModePickerCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellUpdateListener
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class ReminderModePickerDelegate(
    val onCellUpdateListener: OnCellUpdateListener
) :
    AbsListItemAdapterDelegate<ReminderModePickerCell, Cell,
            ReminderModePickerDelegate.CardAdapterViewHolder>() {

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is ReminderModePickerCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        return CardAdapterViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_reminder_mode_picker, parent, false)
        )
    }

    override fun onBindViewHolder(
        item: ReminderModePickerCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class CardAdapterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: ReminderModePickerCell) {
            itemView.apply {
                // The listener is installed before the adapter and selection are set, and is
                // replaced on each bind, so picks go to the cell now shown rather than one a
                // recycled row showed earlier.
                this.findViewById<Spinner>(R.id.reminderSpinner).onItemSelectedListener =
                    object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            p0: AdapterView<*>?,
                            p1: View?,
                            p2: Int,
                            p3: Long
                        ) {
                            // Positions outside the list are ignored: with three options, -1 or 3
                            // returns before the cell is touched or reported.
                            if (p2 !in item.list.indices) return
                            item.selectedItem = item.list[p2]
                            onCellUpdateListener.onCellUpdated(item)
                        }

                        override fun onNothingSelected(p0: AdapterView<*>?) {

                        }
                    }
                findViewById<AppCompatTextView>(R.id.tvTitle).text = item.name
                // An empty list leaves the spinner's earlier adapter and selection in place.
                if (item.list.isNotEmpty()) {
                    val designArrayAdapter =
                        ArrayAdapter(context, R.layout.item_serving_spinner, item.list)
                    designArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
                    findViewById<Spinner>(R.id.reminderSpinner).adapter = designArrayAdapter
                    // If selectedItem is missing from the list, indexOf gives -1 and that is what
                    // setSelection receives.
                    findViewById<Spinner>(R.id.reminderSpinner).setSelection(item.list.indexOf(item.selectedItem))
                }
            }
        }
    }
}
