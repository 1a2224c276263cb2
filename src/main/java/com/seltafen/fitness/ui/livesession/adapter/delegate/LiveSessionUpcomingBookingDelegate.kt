/*
 * Shows one upcoming live-session booking as a card half the screen height tall: isForViewType
 * claims LiveSessionUpcomingBookingCell items, and onBindViewHolder passes each one to bind. bind
 * parses the cell's date and shows the day number plus "Month, Weekday" text. It then copies the
 * hour and minute from the cell's HH:mm time onto that date and renders a 12-hour clock time with
 * a separate AM/PM label. The Cancel and Reschedule buttons pass the same cell back to the
 * listener.
 */
package com.seltafen.fitness.ui.livesession.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.cell.LiveSessionUpcomingBookingCell
import com.seltafen.fitness.support.extension.CalendarExtension
import com.seltafen.fitness.support.extension.getScreenHeight
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.livesession.adapter.LiveSessionUpcomingAdapter
import com.seltafen.repository.data.BookingStatus
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_live_session_upcoming.view.*
import java.util.Calendar
import java.util.Locale

class LiveSessionUpcomingBookingDelegate(private val listener: LiveSessionUpcomingAdapter.LiveSessionUpcomingListener) :
    AbsListItemAdapterDelegate<LiveSessionUpcomingBookingCell, Cell, LiveSessionUpcomingBookingDelegate.LiveSessionUpcomingBookingDelegateViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): LiveSessionUpcomingBookingDelegateViewHolder {
        return LiveSessionUpcomingBookingDelegateViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_live_session_upcoming, parent, false)
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is LiveSessionUpcomingBookingCell
    }

    override fun onBindViewHolder(
        item: LiveSessionUpcomingBookingCell,
        holderUpcoming: LiveSessionUpcomingBookingDelegateViewHolder,
        payloads: MutableList<Any>
    ) {
        holderUpcoming.bind(item, listener)
    }

    class LiveSessionUpcomingBookingDelegateViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(
            item: LiveSessionUpcomingBookingCell,
            listener: LiveSessionUpcomingAdapter.LiveSessionUpcomingListener
        ) {

            val h = getScreenHeight()

            val calendar = Calendar.getInstance()
            calendar.time = DateHelper.getDate(item.date, "yyyy-MM-dd")


            // The height is recomputed on every bind. Example: a 1920 px tall screen gives each
            // card 960 px.
            itemView.layoutParams.height = h / 2
            itemView.tvDate.text = calendar.get(Calendar.DATE).toString()
            // getDisplayName can return null; the safe calls then make the whole label null
            // instead of showing a partial string. Otherwise it reads like "Mar, Fri" in the
            // device locale.
            itemView.tvMonth.text = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())?.plus(", ")?.plus(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()))


            val calendarTime=Calendar.getInstance()
            // item.time is read as a 24-hour HH:mm value such as "18:30"; only its hour and minute
            // are used.
            calendarTime.time= DateHelper.getDate(item.time, "HH:mm")
            // move the booking date to the booked time of day
            with(CalendarExtension) {
                calendar.setField(Calendar.HOUR_OF_DAY, calendarTime[Calendar.HOUR_OF_DAY])
                calendar.setField(Calendar.MINUTE, calendarTime[Calendar.MINUTE])
            }

            // Continuing "18:30": tvTime shows "06:30" (hh is 12-hour with a leading zero), and
            // tvAmPm shows the locale's PM marker.
            itemView.tvTime.text = DateHelper.parseDate(calendar.time, "hh:mm")
            itemView.tvAmPm.text = DateHelper.parseDate(calendar.time, "aaa")
            // Click listeners are replaced on every bind, so a recycled card always reports the
            // cell it currently shows.
            itemView.btnCancelBooking.setOnClickListener { listener.onCancelClicked(item) }
            itemView.btnRescheduleBooking.setOnClickListener { listener.onRescheduleClicked(item) }

        }

        private fun getBookingStatus(item: LiveSessionUpcomingBookingCell): BookingStatus {
            return when (item.status) {
                BookingStatus.BOOKED.value -> BookingStatus.BOOKED
                BookingStatus.CANCELLED.value -> BookingStatus.CANCELLED
                BookingStatus.MISSED.value -> BookingStatus.MISSED
                else -> BookingStatus.MISSED
            }
        }

    }

}
