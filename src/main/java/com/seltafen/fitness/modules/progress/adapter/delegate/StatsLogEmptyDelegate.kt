/*
 * Shows a placeholder row for StatsLogEmptyCell using the same cell_stats_log layout as the
 * regular log rows. The delegate takes no click callback, and no click handler is set on this row.
 * bind marks its holder as not recyclable, hides the inset divider and, when the cell carries a
 * message, shows that message centred in the date field.
 */
package com.seltafen.fitness.modules.progress.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.progress.cell.StatsLogEmptyCell
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class StatsLogEmptyDelegate() :
    AbsListItemAdapterDelegate<StatsLogEmptyCell, Cell, StatsLogEmptyDelegate.StatsLogViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): StatsLogViewHolder {
        return StatsLogViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.cell_stats_log, parent, false)
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is StatsLogEmptyCell
    }

    override fun onBindViewHolder(
        item: StatsLogEmptyCell,
        holderStats: StatsLogViewHolder,
        payloads: MutableList<Any>
    ) {
        holderStats.bind(item)
    }

    inner class StatsLogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: StatsLogEmptyCell) {
            // The holder is marked not recyclable, so RecyclerView keeps it out of its reuse pool
            // while this flag stays set.
            setIsRecyclable(false)
            itemView.apply {
                Visibility(false, findViewById(R.id.divider))
                // With an empty message, only the inset divider is changed here, and both text
                // views keep whatever the inflated layout holds.
                if(item.message.isNotEmpty()){
                    findViewById<AppCompatTextView>(R.id.tvDate).text = item.message
                    findViewById<AppCompatTextView>(R.id.tvDate).gravity = android.view.Gravity.CENTER
                    Visibility(false, findViewById<AppCompatTextView>(R.id.tvValue))
                }
            }
        }
    }
}
