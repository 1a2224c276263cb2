package com.seltafen.fitness.modules.home.calendar

import com.seltafen.fitness.ui.cell.Cell

/**
 * A weekday header of the calendar strip, e.g. "Mon".
 */
data class CalendarDayModel(val day: String)

data class CalendarDayCell(val calendarHeader: CalendarDayModel) : Cell
