package com.seltafen.fitness.modules.home.calendar.fragment

import java.io.Serializable
import java.util.Date

/**
 * One calendar page: the week from startDate (inclusive) to endDate (exclusive), the plan's
 * bounds and the seven dot colours of the week.
 */
data class CalendarData(
    val planStartDate: Date,
    val startDate: Date,
    val endDate: Date,
    val planEndDate: Date,
    val dotList: List<Int>
) : Serializable
