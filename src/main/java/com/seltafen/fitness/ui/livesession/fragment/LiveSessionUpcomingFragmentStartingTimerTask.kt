/*
 * Timer task that shows a live starts-in countdown for the booking. Each run formats the seconds
 * left as a minute-second string, styles it bold, black and slightly enlarged, and puts it after
 * the starts-in text in the join-session label on the UI thread. Once the start time is reached,
 * it stops itself and asks the fragment to recheck the booking.
 */
package com.seltafen.fitness.ui.livesession.fragment

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.support.utils.getMinuteSecond
import java.util.Calendar
import java.util.TimerTask

class LiveSessionUpcomingFragmentStartingTimerTask(
    private val bookingCal: Calendar,
    private val fragment: LiveSessionUpcomingFragment
) : TimerTask() {

    override fun run() {
        val timeDiff = (bookingCal.timeInMillis - Calendar.getInstance().timeInMillis) / 1000
        // Each colon in the formatted time gets a space on both sides.
        val time = getMinuteSecond(timeDiff.toInt()).toString().replace(":", " : ")

        val timing = SpannableString(time)
        timing.setSpan(RelativeSizeSpan(1.1f), 0, timing.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        timing.setSpan(
            ForegroundColorSpan(fragment.resources.getColor(R.color.black)),
            0,
            timing.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        timing.setSpan(StyleSpan(Typeface.BOLD), 0, timing.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)


        fragment.requireActivity().runOnUiThread {
            fragment.view!!.findViewById<AppCompatTextView>(R.id.tvJoinSessionInfo).text =
                TextUtils.concat(
                    fragment.getString(com.seltafen.fitness.ui.R.string.startsInText),
                    " ",
                    timing
                );
        }


        // This check comes after the label update, so the last tick still shows the zero or
        // negative value before the task cancels.
        if (timeDiff <= 0) {
            this.cancel()
            fragment.booking?.let { booking ->
                fragment.activity?.runOnUiThread {
                    fragment.checkBookingStatus(booking)
                }
            }
        }


    }
}
