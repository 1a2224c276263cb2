/*
 * Timer task that writes the seconds left until the booking into the start-in label on every run,
 * as a spaced minute-second countdown. Once the start comes within the configured join threshold,
 * it stops itself and asks the fragment to recheck the booking.
 */
package com.seltafen.fitness.ui.livesession.fragment

import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.support.utils.getMinuteSecond
import com.seltafen.repository.core.ConfigRepository
import java.util.Calendar
import java.util.TimerTask

class LiveSessionUpcomingFragmentNonCancellableTimerTask(
   private  val bookingCal: Calendar,
   private  val fragment: LiveSessionUpcomingFragment
) : TimerTask() {

    override fun run() {
        val timeDiff = (bookingCal.timeInMillis - Calendar.getInstance().timeInMillis) / 1000

        if (fragment.activity != null) {
            fragment.activity?.runOnUiThread { fragment.view!!.findViewById<AppCompatTextView>(R.id.tvStartInValue).text = getMinuteSecond(timeDiff.toInt()).replace(":", " : ") }
        } else {
            this.cancel()
            fragment.booking?.let { booking ->
                fragment.activity?.runOnUiThread {
                    fragment.checkBookingStatus(booking)
                }
            }
        }

        // The threshold is in minutes from the app config and falls back to 5 when the config or
        // video info is absent, so 5 means 300 seconds.
        val threshold = ConfigRepository.getAppConfig()?.videoInfo?.join_threshold ?: 5
        if (timeDiff <= threshold * 60) {
            this.cancel()
            fragment.booking?.let { booking ->
                fragment.activity?.runOnUiThread {
                    fragment.checkBookingStatus(booking)
                }
            }
        }

    }

}
