/*
 * Renders one day of bookable live-session times as a list row: isForViewType claims
 * BookSessionDayCell items, onCreateViewHolder inflates the row, and onBindViewHolder hands the
 * cell and the listener to the holder's bind. bind shows the formatted day as a title, then
 * rebuilds the chip group with one chip per time slot, sized so three fit across, and reports a
 * newly checked chip to the listener. The delegate field itemCount is written in isForViewType and
 * read in bind, so the last-row check relies on isForViewType having seen the current list; only
 * that last row shows the extra placeholder view.
 */
package com.seltafen.fitness.ui.livesession.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.cell.BookSessionDayCell
import com.seltafen.fitness.support.extension.CalendarExtension
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.livesession.adapter.BookSessionAdapter
import com.google.android.material.chip.Chip
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_book_live_session.view.*
import java.util.Calendar

class BookSessionDelegate(private val listener: BookSessionAdapter.BookSessionListener) :
    AbsListItemAdapterDelegate<BookSessionDayCell, Cell, BookSessionDelegate.BookSessionDelegateViewHolder>() {

    /**
     * Size of the list most recently passed to isForViewType. bind compares adapterPosition with
     * itemCount - 1 to find the final row.
     */
    var itemCount = 0

    override fun onCreateViewHolder(parent: ViewGroup): BookSessionDelegateViewHolder {
        return BookSessionDelegateViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(com.seltafen.fitness.R.layout.item_book_live_session, parent, false)
        )
    }

    /**
     * Besides matching the cell type, this records the list size as a side effect. It is the only
     * place itemCount is updated.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        itemCount = items.size
        return item is BookSessionDayCell
    }

    override fun onBindViewHolder(
        item: BookSessionDayCell, holder: BookSessionDelegateViewHolder, payloads: MutableList<Any>
    ) {
        holder.bind(item, listener)
    }

    /**
     * Declared inner so bind can read the enclosing delegate's itemCount.
     */
    inner class BookSessionDelegateViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(
            item: BookSessionDayCell,
            listener: BookSessionAdapter.BookSessionListener
        ) {
            val screenWidth = getScreenWidth()

            // item.date must be in yyyyMMdd form; it is shown in the title as abbreviated weekday,
            // two-digit day, short month and four-digit year.
            val date = DateHelper.getDate(item.date, "yyyyMMdd")
            itemView.tvWeekTitle.text = DateHelper.parseDate(date, "EEE, dd MMM yyyy")

            // Holders are recycled, so chips from the previously bound day must be cleared first
            // or they would pile up beside the new ones.
            itemView.grpTime.removeAllViews()

            item.timeList.forEach { time ->
                val chip = LayoutInflater.from(itemView.context)
                    .inflate(
                        com.seltafen.fitness.R.layout.item_book_live_session_chip,
                        itemView.grpTime,
                        false
                    ) as Chip
                // Example: on a 1080 px wide screen where padding_25 resolves to 60 px, each chip
                // is (1080 - 60) / 3 = 340 px wide.
                val temp = itemView.context.resources.getDimensionPixelSize(
                    com.seltafen.fitness.ui.R.dimen.padding_25
                )

                // three chips per row
                chip.layoutParams.width = (screenWidth - temp) / 3
                chip.text = DateHelper.parseDate(time.date.time, "hh:mm aaa")
                // Disabled slots are still listed, but they cannot be tapped.
                chip.isEnabled = !time.isDisabled
                // Only the change to checked notifies the listener with this slot; unchecking a
                // chip reports nothing.
                chip.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        listener.onTimeSelected(time)
                        chip.performClick()
                    }
                }
                // The chip id is the slot's position in timeList. indexOf returns the first equal
                // entry, so duplicate slots would get the same id.
                chip.id = item.timeList.indexOf(time)
                itemView.grpTime.addView(chip)
            }

            // Example: with 5 items, only position 4 shows fakePlaceholder. The other rows set it
            // to GONE explicitly because a recycled view keeps its earlier visibility.
            if (adapterPosition == itemCount - 1)
                itemView.fakePlaceholder.visibility = View.VISIBLE
            else
                itemView.fakePlaceholder.visibility = View.GONE

        }

        private fun getReadableTime(time: String): CharSequence {
            if (!time.contains(":")) return time
            val calender = Calendar.getInstance()
            time.split(":").apply {
                with(CalendarExtension) {
                    calender.setField(
                        Calendar.HOUR_OF_DAY, get(0).toIntOrNull() ?: 0
                    ).setField(
                        Calendar.MINUTE, get(1).toIntOrNull() ?: 0
                    )
                }
            }
            return DateHelper.parseDate(calender.time, "hh:mm aaa")
        }
    }

}
