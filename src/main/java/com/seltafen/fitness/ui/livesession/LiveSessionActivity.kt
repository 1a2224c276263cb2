/*
 * Hosts the live-session screen and, only on first creation, picks which fragment fills the
 * container from the launching intent's extras. A true booking flag leads to the upcoming-session
 * fragment with the passed booking id and direct-join flag; otherwise the booking fragment is
 * shown. Both paths go through startWithClearBackStack with the same container id.
 */
package com.seltafen.fitness.ui.livesession

import android.os.Bundle
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.view.AbstractLiveSessionActivity
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.livesession.fragment.BookSessionFragment
import com.seltafen.fitness.ui.livesession.fragment.LiveSessionUpcomingFragment
import com.seltafen.repository.core.BookingRepository

class LiveSessionActivity : AbstractLiveSessionActivity(), FragmentNavigation {

    override fun getLayoutRes(): Int {
        return R.layout.activity_live_session
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped when restoring state, since the fragment manager already brings back the shown
        // fragment and opening another here would replace it.
        if (savedInstanceState == null) intent?.let {
            if (it.getBooleanExtra(BOOKING_AVAILABLE, false)) {
                val bookingId = it.getStringExtra(BOOKING_ID)
                val canJoinLiveSessionDirectly = it.getBooleanExtra(CAN_JOIN_SESSION_DIRECTLY, false)
                openUpcomingFragment(bookingId, canJoinLiveSessionDirectly)
            } else openBookingFragment()
        }
    }

    private fun openBookingFragment() {
        startWithClearBackStack(this, com.seltafen.fitness.ui.R.id.container, BookSessionFragment.newInstance())
    }

    private fun openUpcomingFragment(bookingId: String?, canJoinLiveSessionDirectly: Boolean = false) {
        // Falls back to booking only when no id was passed and BookingRepository has no latest
        // upcoming booking; a null id is still passed on when a latest booking exists.
        if (bookingId == null && BookingRepository.latestUpcomingBooking == null) {
            openBookingFragment()
        } else startWithClearBackStack(this, com.seltafen.fitness.ui.R.id.container, LiveSessionUpcomingFragment.newInstance(bookingId, canJoinLiveSessionDirectly))
    }

    companion object {
        /**
         * Intent extra keys that callers must use when starting this activity.
         */
        const val BOOKING_AVAILABLE = "booking_available"
        const val BOOKING_ID = "booking_id"
        const val CAN_JOIN_SESSION_DIRECTLY = "can_join"
    }

}
