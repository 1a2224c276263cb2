/*
 * Shows one row per DailyEntryCell, writing its date and value text; setData replaces the list and
 * redraws it.
 */
package com.seltafen.fitness.ui.progress.adapter

import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.layoutCells.DailyEntryCell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

/**
 * The dated values of one measurement, newest first.
 */
class ComparisonLogAdapter : ListDelegationAdapter<List<Cell>>() {

    init {
        // The DSL delegate accepts only DailyEntryCell items from the Cell list and inflates
        // cell_stats_log for each one.
        delegatesManager.addDelegate(adapterDelegateLayoutContainer<DailyEntryCell, Cell>(R.layout.cell_stats_log) {
            bind {
                // The views are looked up on every bind, not cached.
                itemView.findViewById<AppCompatTextView>(R.id.tvDate).text = item.dailyEntryData.date
                itemView.findViewById<AppCompatTextView>(R.id.tvValue).text = item.dailyEntryData.value
            }
        })
        items = emptyList()
    }

    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }
}
