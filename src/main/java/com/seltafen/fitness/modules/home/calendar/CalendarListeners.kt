package com.seltafen.fitness.modules.home.calendar

/**
 * Told when the calendar shows another week (1-based) or a date (yyyyMMdd) is picked.
 */
interface CalendarEventListener {
    fun onWeekChanged(weekNumber: Int)
    fun onDateSelected(index: Int, date: String)
}

interface DateSelectionListener {
    fun onDateSelected(index: Int, date: String)
}

/**
 * Posted on the FitnessEventBus when a date of a calendar page is tapped; index is the day within
 * the week.
 */
data class ClickDataClass(val index: Int, val date: String)
