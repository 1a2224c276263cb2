/*
 * Lists past live-session bookings through one delegate, which passes overflow-menu choices on to
 * the listener.
 */
package com.seltafen.fitness.ui.livesession.adapter

import com.seltafen.fitness.modules.home.cell.LiveSessionBookingCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.livesession.adapter.delegate.LiveSessionBookingDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

class LiveSessionHistoryAdapter(listener: LiveSessionListener) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(LiveSessionBookingDelegate(listener))
        // Starts with no rows, so the list is empty until setData runs.
        items = emptyList()
    }

    fun setData(data: List<Cell>) {
        items = data
        notifyDataSetChanged()
    }

    interface LiveSessionListener {
        /**
         * Receives the booking cell on whose menu the choice was made.
         */
        fun onOverflowMenuSelected(selectedValue: LiveSessionBookingCell)
    }
}
