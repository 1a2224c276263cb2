/*
 * Feeds cells to a delegation adapter with one delegate that reports time picks through
 * BookSessionListener; setData tells each cell the list size before redrawing.
 */
package com.seltafen.fitness.ui.livesession.adapter

import com.seltafen.fitness.modules.home.cell.BookSessionDayCell
import com.seltafen.fitness.modules.home.cell.BookSessionTimeCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.livesession.adapter.delegate.BookSessionDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

class BookSessionAdapter(
    listener: BookSessionListener
) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(BookSessionDelegate(listener))
    }

    fun setData(items: List<Cell>) {
        // Every item must be a BookSessionDayCell, or the cast throws; with three days, each cell
        // gets size 3.
        items.forEach { (it as BookSessionDayCell).setSize(items.size) }
        this.items = items
        notifyDataSetChanged()
    }

    interface BookSessionListener {
        fun onTimeSelected(selectedValue: BookSessionTimeCell)
    }

}
