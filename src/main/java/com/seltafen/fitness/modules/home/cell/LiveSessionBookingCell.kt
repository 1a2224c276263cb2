package com.seltafen.fitness.modules.home.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * A past booking: date is yyyy-MM-dd, time the display text, duration in minutes and status a
 * BookingStatus value.
 */
data class LiveSessionBookingCell(
    val date: String,
    val time: String,
    val duration: Int,
    val status: String
) : Cell
