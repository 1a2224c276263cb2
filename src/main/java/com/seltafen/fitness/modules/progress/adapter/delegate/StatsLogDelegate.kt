/*
 * Renders each GraphLogCell as one date/value row of a stats log list through adapter delegates.
 * isForViewType claims only GraphLogCell items, and onCreateViewHolder inflates cell_stats_log.
 * onBindViewHolder passes the item to the holder's bind, which fills the two text views and picks
 * one of the two dividers from the item's isLast flag. It also forwards row clicks to the
 * delegate's callback.
 */
package com.seltafen.fitness.modules.progress.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.progress.cell.GraphLogCell
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class StatsLogDelegate(private val onCellClick: (model: Cell) -> Unit) :
    AbsListItemAdapterDelegate<GraphLogCell, Cell, StatsLogDelegate.StatsLogViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): StatsLogViewHolder {
        return StatsLogViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.cell_stats_log, parent, false),
            onCellClick
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is GraphLogCell
    }

    override fun onBindViewHolder(
        item: GraphLogCell,
        holderStats: StatsLogViewHolder,
        payloads: MutableList<Any>
    ) {
        holderStats.bind(item)
    }

    inner class StatsLogViewHolder(
        itemView: View,
        private val onClick: (model: Cell) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: GraphLogCell) {
            itemView.apply {
                // Both texts are set on every bind because a recycled holder would otherwise still
                // show the previous row's date and value.
                findViewById<AppCompatTextView>(R.id.tvDate).text = item.date
                findViewById<AppCompatTextView>(R.id.tvValue).text = item.value

                // The last row shows the full-width divider, the others the inset one
                Visibility(item.isLast, findViewById(R.id.dividerFull))
                Visibility(!item.isLast, findViewById(R.id.divider))

                // The callback receives only the clicked cell, with no view type, unlike the
                // activity delegate's callback.
                setSafeOnClickListener { onCellClick(item) }
            }
        }
    }
}
