/*
 * Shows one past or current live-session booking as a list row: isForViewType claims
 * LiveSessionBookingCell items, and onBindViewHolder passes each one to the holder's bind. bind
 * splits the cell's yyyy-MM-dd date into a day-of-month number and a short month name for the
 * device locale. It shows the time text unchanged and the duration with a suffix. It then writes
 * and colours a status label whose value comes from getBookingStatus, which matches the cell's raw
 * status against the value of each BookingStatus.
 */
package com.seltafen.fitness.ui.livesession.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.cell.LiveSessionBookingCell
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.livesession.adapter.LiveSessionHistoryAdapter
import com.seltafen.repository.data.BookingStatus
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_live_session_booking.view.*
import java.util.Calendar
import java.util.Locale

class LiveSessionBookingDelegate(private val listener: LiveSessionHistoryAdapter.LiveSessionListener) :
    AbsListItemAdapterDelegate<LiveSessionBookingCell, Cell, LiveSessionBookingDelegate.LiveSessionBookingDelegateViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): LiveSessionBookingDelegateViewHolder {
        return LiveSessionBookingDelegateViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_live_session_booking, parent, false)
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is LiveSessionBookingCell
    }

    override fun onBindViewHolder(
        item: LiveSessionBookingCell,
        holder: LiveSessionBookingDelegateViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item, listener)
    }

    class LiveSessionBookingDelegateViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(
            item: LiveSessionBookingCell,
            listener: LiveSessionHistoryAdapter.LiveSessionListener
        ) {
            val calendar = Calendar.getInstance()
            // item.date must be in yyyy-MM-dd form; only its day and month reach the screen.
            calendar.time= DateHelper.getDate(item.date, "yyyy-MM-dd")
            // The day is an Int converted to text, so a date ending in -07 shows as "7", without
            // the leading zero.
            itemView.tvDate.text = calendar.get(Calendar.DATE).toString()
            // The month abbreviation follows Locale.getDefault(), so its text changes with the
            // device language.
            itemView.tvMonth.text = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
            itemView.tvTime.text = item.time
            // The duration is shown as-is with a suffix, e.g. 45 becomes "45 mins".
            itemView.tvDuration.text = "${item.duration} mins"


            // Booked and completed sessions are shown in green_main; cancelled and missed sessions
            // are shown in calendar_red. Each branch sets both text and colour, so a recycled row
            // never keeps the previous row's status colour.
            when (getBookingStatus(item)) {
                BookingStatus.BOOKED -> {
                    itemView.tvStatus.text = BookingStatus.BOOKED.displayValue
                    itemView.tvStatus.setTextColor(itemView.context.resources.getColor(com.seltafen.fitness.ui.R.color.green_main))
                }
                BookingStatus.COMPLETED -> {
                    itemView.tvStatus.text = BookingStatus.COMPLETED.displayValue
                    itemView.tvStatus.setTextColor(itemView.context.resources.getColor(com.seltafen.fitness.ui.R.color.green_main))
                }
                BookingStatus.CANCELLED -> {
                    itemView.tvStatus.text = BookingStatus.CANCELLED.displayValue
                    itemView.tvStatus.setTextColor(itemView.context.resources.getColor(R.color.calendar_red))
                }
                BookingStatus.MISSED -> {
                    itemView.tvStatus.text = BookingStatus.MISSED.displayValue
                    itemView.tvStatus.setTextColor(itemView.context.resources.getColor(R.color.calendar_red))
                }
                else -> {}
            }

        }

        /**
         * Any status matching none of the four values, including an unknown code, falls back to
         * BOOKED, so that row is labelled as booked in green.
         */
        private fun getBookingStatus(item: LiveSessionBookingCell): BookingStatus {
            return when (item.status) {
                BookingStatus.BOOKED.value -> BookingStatus.BOOKED
                BookingStatus.CANCELLED.value -> BookingStatus.CANCELLED
                BookingStatus.COMPLETED.value -> BookingStatus.COMPLETED
                BookingStatus.MISSED.value -> BookingStatus.MISSED
                else -> BookingStatus.BOOKED
            }
        }

    }

}
