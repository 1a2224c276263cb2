/*
 * Renders a stats cell that holds activity models as a nested grid inside a RecyclerView list
 * built from adapter delegates. The list adapter calls isForViewType to find the delegate for an
 * item, and this one accepts only StatsActivityCell. onCreateViewHolder inflates
 * cell_stats_activity, and onBindViewHolder hands the cell to the holder's bind. bind builds a
 * grid adapter from the cell's models and sends clicks to the delegate's onCellClick callback,
 * both grid item clicks and whole-cell clicks.
 */
package com.seltafen.fitness.modules.progress.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.progress.adapter.StatsActivityGridAdapter
import com.seltafen.fitness.modules.progress.cell.StatsActivityCell
import com.seltafen.fitness.modules.progress.viewmodel.StatsRangeType
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.data.ActivityViewType
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class StatsActivityDelegate(private val onCellClick: (model: Cell, ActivityViewType) -> Unit, statsRangeType: StatsRangeType) :
    AbsListItemAdapterDelegate<StatsActivityCell, Cell, StatsActivityDelegate.StatsActivityViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): StatsActivityViewHolder {
        return StatsActivityViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.cell_stats_activity, parent, false),
            onCellClick
        )
    }

    /**
     * The match is by runtime type, so every other Cell subtype is left for another delegate in
     * the same manager.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is StatsActivityCell
    }

    override fun onBindViewHolder(
        item: StatsActivityCell,
        holderStats: StatsActivityViewHolder,
        payloads: MutableList<Any>
    ) {
        holderStats.bind(item)
    }

    inner class StatsActivityViewHolder(
        itemView: View,
        private val onClick: (model: Cell, ActivityViewType) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: StatsActivityCell) {
            itemView.apply {
                // With no activity models, the grid is hidden.
                if (item.activityModels.isNotEmpty()) {
                    findViewById<RecyclerView>(R.id.gridsLayout).visibility = View.VISIBLE
                    // A new grid adapter is built on every bind, so a recycled holder never keeps
                    // the previous cell's models. It receives the delegate's onCellClick, so grid
                    // item clicks reach the same callback as the whole cell.
                    val adapter = StatsActivityGridAdapter(item.activityModels, item, onCellClick)
                    findViewById<RecyclerView>(R.id.gridsLayout).layoutManager =
                        GridLayoutManager(context, if (item.activityModels.size != 1) 2 else 1)
                    findViewById<RecyclerView>(R.id.gridsLayout).adapter = adapter
                } else {
                    findViewById<RecyclerView>(R.id.gridsLayout).visibility = View.GONE
                }
                // A click on the whole cell reports the cell itself together with its
                // activityViewType.
                setSafeOnClickListener { onCellClick(item, item.activityViewType) }
            }
        }
    }
}
