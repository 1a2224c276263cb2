/*
 * Timer task that stops itself once the booking start falls inside the cancellation window, then
 * asks the fragment to recheck the booking status.
 */
package com.seltafen.fitness.ui.livesession.fragment

import java.util.Calendar
import java.util.TimerTask

class LiveSessionUpcomingFragmentCancellableTimerTask(
    private val bookingCal: Calendar,
    private val cancelByValueMins: Int,
    private val fragment: LiveSessionUpcomingFragment
) : TimerTask() {

    override fun run() {
        val timeDiff = (bookingCal.timeInMillis - Calendar.getInstance().timeInMillis) / 1000

        // With cancelByValueMins 30, this triggers at 1800 seconds or fewer remaining, negative
        // values included.
        if (timeDiff <= cancelByValueMins * 60) {
            this.cancel()
            fragment.booking?.let { booking ->
                fragment.activity?.runOnUiThread {
                    fragment.checkBookingStatus(booking)
                }
            }
        }

    }
}
