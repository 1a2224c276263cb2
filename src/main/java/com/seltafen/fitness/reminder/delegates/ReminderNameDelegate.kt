/*
 * Binds a reminder name cell to an editable text field and keeps the cell's name in step with what
 * the user types. Each holder remembers the one watcher it attached, so a rebind can detach it
 * before attaching a watcher for the new cell.
 */
package com.seltafen.fitness.reminder.delegates

import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.widget.doOnTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.reminder.ReminderNameCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellUpdateListener
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class ReminderNameDelegate(
    val onCellUpdateListener: OnCellUpdateListener
) :
    AbsListItemAdapterDelegate<ReminderNameCell, Cell,
            ReminderNameDelegate.CardAdapterViewHolder>() {

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is ReminderNameCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        return CardAdapterViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_reminder_name, parent, false)
        )
    }

    override fun onBindViewHolder(
        item: ReminderNameCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class CardAdapterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private var watcher: TextWatcher? = null

        /**
         * The returned watcher is also kept in watcher; onBindViewHolder does not use the return
         * value.
         */
        fun bind(item: ReminderNameCell): TextWatcher {
            return with(itemView) {
                // The field is first filled from the cell; after that, changes go from the field to the cell.
                val field = findViewById<AppCompatEditText>(R.id.tvName)
                // Removing the old watcher first stops setText below from writing the new name
                // into the previous cell and reporting that cell.
                field.removeTextChangedListener(watcher)
                field.setText(item.name)
                // The watcher is attached after setText, so filling the field reports no update;
                // only later edits do.
                field.doOnTextChanged { text, _, _, _ ->
                    item.name = text.toString()
                    onCellUpdateListener.onCellUpdated(item)
                }.also { watcher = it }
            }
        }
    }
}
