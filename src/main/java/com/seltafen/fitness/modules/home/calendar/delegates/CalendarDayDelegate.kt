/*
 * Binds weekday header cells (CalendarDayCell) in the delegate-driven calendar list. Each header
 * inflates layout_calendar_day, gets its tv_day width forced to cellWidth and takes its text from
 * CalendarDayModel.day.
 */
package com.seltafen.fitness.modules.home.calendar.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.modules.home.calendar.CalendarDayCell
import com.seltafen.fitness.modules.home.calendar.CalendarDayModel
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class CalendarDayDelegate(
    val cellWidth: Int,
) : AbsListItemAdapterDelegate<CalendarDayCell, Cell, CalendarDayDelegate.CalendarDayViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): CalendarDayViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_calendar_day, parent, false)
        return CalendarDayViewHolder(view)

    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is CalendarDayCell
    }

    override fun onBindViewHolder(
        item: CalendarDayCell,
        holder: CalendarDayViewHolder,
        payloads: MutableList<Any>
    ) {


        // Payloads are ignored, so every bind, partial ones included, redraws the header in full.
        holder.bind(item.calendarHeader)

    }

    inner class CalendarDayViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {


        fun bind(item: CalendarDayModel) {


            (itemView.findViewById<View>(R.id.tv_day).layoutParams as RecyclerView.LayoutParams).let {
                // The cast holds only while tv_day is the view inflated into the RecyclerView
                // parent. Setting the params back applies the fixed width.
                it.width = cellWidth
                itemView.findViewById<View>(R.id.tv_day).layoutParams = it
            }

            itemView.findViewById<AppCompatTextView>(R.id.tv_day).text = item.day
        }


    }
}
