package com.seltafen.fitness.modules.home.calendar

import com.seltafen.fitness.ui.cell.Cell

/**
 * One date of the calendar strip. date is yyyyMMdd; workoutsCount holds the day's
 * CalendarDayColors ordinal. Only dates inside the plan (shouldHighlight) can be picked.
 */
data class CalendarDateModel(
    val date: String,
    var isSelected: Boolean,
    val shouldHighlight: Boolean,
    val workoutsCount: Int
) {
    val isClickable: Boolean
        get() = shouldHighlight

    val dotColor: Int
        get() = workoutsCount
}

data class CalendarDateCell(val calendarDate: CalendarDateModel) : Cell
