/*
 * Binds calendar date cells in a delegate-driven RecyclerView. Each cell is forced to cellWidth
 * and shows the day of month, a coloured status dot and a selected background. A bind without
 * payloads redraws everything from the CalendarDateModel. A bind carrying DateSelectionData only
 * switches the selected look through changeSelectedState, so selection can change without a full
 * rebind. Taps on clickable dates go to the optional DateSelectionListener with the holder's
 * adapter position and the date. "Today" is found by comparing each date with the current date
 * formatted as yyyyMMdd.
 */
package com.seltafen.fitness.modules.home.calendar.delegates

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.modules.home.calendar.CalendarDateCell
import com.seltafen.fitness.modules.home.calendar.CalendarDateModel
import com.seltafen.fitness.modules.home.calendar.CalendarDayColors
import com.seltafen.fitness.modules.home.calendar.DateSelectionListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * cellWidth is written into every date cell's layout params. If dateSelectionListener is null,
 * taps do nothing.
 */
class CalendarDateDelegate(
    val cellWidth: Int,
    val dateSelectionListener: DateSelectionListener?,
) : AbsListItemAdapterDelegate<CalendarDateCell, Cell, CalendarDateDelegate.CalendarDateViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): CalendarDateViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_calendar_date, parent, false)
        return CalendarDateViewHolder(view)

    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is CalendarDateCell
    }

    override fun onBindViewHolder(
        item: CalendarDateCell,
        holder: CalendarDateViewHolder,
        payloads: MutableList<Any>
    ) {
        // Only DateSelectionData payloads change the view; other payload types are skipped. A
        // non-empty payload list never leads to a full bind.
        if (payloads.isNotEmpty()) {
            for (payload in payloads) {
                if (payload is DateSelectionData) {
                    holder.changeSelectedState(item.calendarDate, payload.isSelected)
                }
            }
        } else {
            holder.bind(item.calendarDate)
        }

    }

    inner class CalendarDateViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {

        /**
         * Read once when the holder is created, then reused for every later bind of that holder.
         */
        private val currentDate = DateHelper.getCurrentDate("yyyyMMdd")

        fun bind(item: CalendarDateModel) {


            (itemView.findViewById<View>(R.id.cl_date).layoutParams as RecyclerView.LayoutParams).let {
                // The cast to RecyclerView.LayoutParams holds only while cl_date is the view
                // inflated into the RecyclerView parent. Setting the params back applies the fixed
                // width.
                it.width = cellWidth
                itemView.findViewById<View>(R.id.cl_date).layoutParams = it
            }




            // Turns the yyyyMMdd date into its two-digit day; a null result shows as empty text.
            itemView.findViewById<AppCompatTextView>(R.id.tv_date).text =
                DateHelper.formatDate("yyyyMMdd", "dd", item.date) ?: ""

            // This must run before the when below: setDotColor always makes the dot visible, and
            // only the selected branch hides it again. A non-clickable date always gets REST_DAY,
            // whose transparent filter hides the dot without setting it GONE.
            setDotColor(
                if (item.isClickable)
                    item.dotColor
                else
                    CalendarDayColors.REST_DAY.ordinal
            )



            // Selected dates hide the dot and use white text on bg_calendar_day when the date is
            // today, or on bg_calendar_day_black otherwise. Unselected dates show the dot and
            // colour today's text fd_highlight.
            when {

                item.isSelected -> {
                    itemView.findViewById<AppCompatImageView>(R.id.iv_dot).visibility = View.GONE
                    itemView.findViewById<AppCompatTextView>(R.id.tv_date).setTextColor(
                        ContextCompat.getColor(
                            this.itemView.context,
                            R.color.white
                        )
                    )
                    itemView.findViewById<View>(R.id.bg_selected).visibility = View.VISIBLE
                    itemView.findViewById<View>(R.id.bg_selected).setBackgroundResource(
                        if (currentDate == item.date)
                            R.drawable.bg_calendar_day
                        else
                            R.drawable.bg_calendar_day_black
                    )

                }
                else -> {
                    itemView.findViewById<AppCompatImageView>(R.id.iv_dot).visibility = View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.tv_date).setTextColor(
                        ContextCompat.getColor(
                            this.itemView.context,
                            if (currentDate == item.date)
                                R.color.fd_highlight
                            else
                                R.color.color_calendar_black
                        )
                    )
                    itemView.findViewById<View>(R.id.bg_selected).visibility = View.GONE
                }
            }

            // This comes after the when, so faded_text overrides any text colour set above, white
            // on a selected date included.
            if (!item.isClickable) {
                itemView.findViewById<AppCompatTextView>(R.id.tv_date).setTextColor(
                    ContextCompat.getColor(
                        this.itemView.context,
                        R.color.faded_text
                    )
                )
            }


            // The listener is set again on every bind, so it captures the current item.
            // adapterPosition is read when the tap happens, not when the holder is bound.
            itemView.findViewById<ConstraintLayout>(R.id.cl_date).setOnClickListener {
                if (item.isClickable)
                    dateSelectionListener?.onDateSelected(adapterPosition, item.date)
            }
        }

        /**
         * Maps a CalendarDayColors ordinal to a filter colour for iv_dot. NOT_STARTED, NO_WORKOUT
         * and any unmatched value share calendar_gray, and REST_DAY uses transparent. Every branch
         * sets the dot VISIBLE. PorterDuff SRC draws the filter colour in place of the image's own
         * colours.
         */
        private fun setDotColor(dotColor: Int) {


            if (dotColor == CalendarDayColors.NOT_COMPLETED.ordinal) {
                itemView.findViewById<AppCompatImageView>(R.id.iv_dot).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.iv_dot).setColorFilter(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.calendar_missed
                    ), PorterDuff.Mode.SRC
                )
            } else if (dotColor == CalendarDayColors.COMPLETED.ordinal) {
                itemView.findViewById<AppCompatImageView>(R.id.iv_dot).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.iv_dot).setColorFilter(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.calendar_completed
                    ), PorterDuff.Mode.SRC
                )
            } else if (dotColor == CalendarDayColors.NOT_STARTED.ordinal) {
                itemView.findViewById<AppCompatImageView>(R.id.iv_dot).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.iv_dot).setColorFilter(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.calendar_gray
                    ), PorterDuff.Mode.SRC
                )
            } else if (dotColor == CalendarDayColors.PARTIAL.ordinal) {
                itemView.findViewById<AppCompatImageView>(R.id.iv_dot).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.iv_dot).setColorFilter(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.calendar_partial
                    ), PorterDuff.Mode.SRC
                )
            } else if (dotColor == CalendarDayColors.NO_WORKOUT.ordinal) {
                itemView.findViewById<AppCompatImageView>(R.id.iv_dot).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.iv_dot).setColorFilter(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.calendar_gray
                    ), PorterDuff.Mode.SRC
                )
            } else if (dotColor == CalendarDayColors.REST_DAY.ordinal) {
                itemView.findViewById<AppCompatImageView>(R.id.iv_dot).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.iv_dot).setColorFilter(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.transparent
                    ), PorterDuff.Mode.SRC
                )
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.iv_dot).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.iv_dot).setColorFilter(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.calendar_gray
                    ), PorterDuff.Mode.SRC
                )
            }
        }

        /**
         * Switches text colour and background visibility on an already bound cell. Unlike bind, it
         * applies item.dotColor even for non-clickable dates, leaves the dot visible when selected
         * and keeps whatever background drawable bind chose.
         */
        fun changeSelectedState(item: CalendarDateModel, state: Boolean) {
            if (state) {
                setDotColor(item.dotColor)
                view.findViewById<AppCompatTextView>(R.id.tv_date)
                    .setTextColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.white
                        )
                    )
                view.findViewById<View>(R.id.bg_selected).visibility = View.VISIBLE
            } else {
                setDotColor(item.dotColor)
                view.findViewById<AppCompatTextView>(R.id.tv_date)
                    .setTextColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.color_calendar_black
                        )
                    )
                view.findViewById<View>(R.id.bg_selected).visibility = View.GONE
            }

            // Checked last, so today's date ends up dodger_blue whether it is selected or not.
            if (item.date == currentDate)
                view.findViewById<AppCompatTextView>(R.id.tv_date)
                    .setTextColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.dodger_blue
                        )
                    )
        }

    }
}
