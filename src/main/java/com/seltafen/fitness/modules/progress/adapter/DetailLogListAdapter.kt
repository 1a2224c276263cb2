/*
 * Shows the log rows of a graph through adapter delegates. StatsLogDelegate draws each
 * GraphLogCell and passes taps to the CellListener, and StatsLogEmptyDelegate draws the
 * placeholder row. setData replaces the whole list and redraws it.
 */
package com.seltafen.fitness.modules.progress.adapter

import com.seltafen.fitness.modules.progress.adapter.delegate.StatsLogDelegate
import com.seltafen.fitness.modules.progress.adapter.delegate.StatsLogEmptyDelegate
import com.seltafen.fitness.modules.progress.cell.GraphLogCell
import com.seltafen.fitness.modules.progress.cell.StatsLogEmptyCell
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The log rows under a progress graph; an empty log shows emptyMessage instead.
 */
class DetailLogListAdapter(listener: CellListener) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(StatsLogDelegate(listener::onCellClick))
            .addDelegate(StatsLogEmptyDelegate())
        items = emptyList()
    }

    fun setData(logs: MutableList<GraphLogCell>, emptyMessage: String) {
        // Only the last log is marked as last. On an empty list, lastOrNull gives null and nothing
        // is marked.
        logs.lastOrNull()?.isLast = true
        items = if (logs.isEmpty()) listOf(StatsLogEmptyCell(emptyMessage)) else logs
        notifyDataSetChanged()
    }

    interface CellListener {
        fun onCellClick(cell: Cell)
    }
}
