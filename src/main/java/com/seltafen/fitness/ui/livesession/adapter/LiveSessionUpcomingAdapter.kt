/*
 * Lists upcoming live-session bookings through one delegate, which passes cancel and reschedule
 * taps on to the listener.
 */
package com.seltafen.fitness.ui.livesession.adapter

import com.seltafen.fitness.modules.home.cell.LiveSessionUpcomingBookingCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.livesession.adapter.delegate.LiveSessionUpcomingBookingDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

class LiveSessionUpcomingAdapter(listener: LiveSessionUpcomingListener) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(LiveSessionUpcomingBookingDelegate(listener))
        // Starts with no rows until a list is assigned to items.
        items = emptyList()
    }

    interface LiveSessionUpcomingListener {
        /**
         * Each callback gets the booking cell whose button was tapped.
         */
        fun onCancelClicked(item: LiveSessionUpcomingBookingCell)
        fun onRescheduleClicked(item: LiveSessionUpcomingBookingCell)
    }
}
