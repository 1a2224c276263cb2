/*
 * Renders ReminderDescriptionCell items as a single text row showing the cell's desc. The adapter
 * chooses this delegate by type through isForViewType, inflates item_reminder_desc when it needs a
 * new holder, and on each bind writes the text. The delegate is built with an
 * OnCellUpdateListener.
 */
package com.seltafen.fitness.reminder.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.reminder.ReminderDescriptionCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellUpdateListener
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class ReminderDescDelegate(
    val onCellUpdateListener: OnCellUpdateListener,
) :
    AbsListItemAdapterDelegate<ReminderDescriptionCell, Cell, ReminderDescDelegate.CardAdapterViewHolder>() {

    /**
     * Matching depends only on the item's class, not on its position or neighbours.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is ReminderDescriptionCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reminder_desc, parent, false)
        return CardAdapterViewHolder(view)
    }

    /**
     * Payloads are not used; each bind replaces the text in full.
     */
    override fun onBindViewHolder(
        item: ReminderDescriptionCell,
        holder: ReminderDescDelegate.CardAdapterViewHolder,
        payloads: MutableList<Any>,
    ) {
        holder.bind(item)
    }

    inner class CardAdapterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(item: ReminderDescriptionCell) {
            // The text is overwritten on every bind, so a reused holder never shows a previous
            // cell's description.
            itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text = item.desc
        }
    }
}
