package com.seltafen.fitness.modules.home.cell.homeActivity

import com.seltafen.fitness.ui.cell.OrderedCell
import com.google.firebase.Timestamp

/**
 * A booked live session on home or intro; duration is in minutes (-1 when unknown).
 */
data class SessionHomeCell(
    val bookingId: String,
    val date: Timestamp,
    val duration: Int,
    val isIntro: Boolean = false,
    override val order: Int = 0,
    val width: Int = 0,
    val showsHomeCardPattern: Boolean = true
) : OrderedCell
