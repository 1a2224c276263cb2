package com.seltafen.fitness.modules.home.calendar.adapter

import com.seltafen.fitness.modules.home.calendar.delegates.CalendarDayDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The weekday headers above the calendar pages.
 */
class DayAdapter(cellWidth: Int) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(CalendarDayDelegate(cellWidth))
    }

    fun setData(cells: List<Cell>) {
        setItems(cells)
        notifyDataSetChanged()
    }
}
