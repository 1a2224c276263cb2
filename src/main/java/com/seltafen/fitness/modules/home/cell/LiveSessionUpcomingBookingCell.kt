package com.seltafen.fitness.modules.home.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * An upcoming booking: date is yyyy-MM-dd, time HH:mm and status a BookingStatus value.
 */
data class LiveSessionUpcomingBookingCell(
    val date: String,
    val time: String,
    val status: String
) : Cell
