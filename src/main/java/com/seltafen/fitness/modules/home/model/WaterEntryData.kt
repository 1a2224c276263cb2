package com.seltafen.fitness.modules.home.model

import com.google.firebase.Timestamp
import java.io.Serializable

/**
 * One water log: primaryValue is the volume, secondaryValue the time as shown, and seconds and
 * nanoSeconds the stored time.
 */
data class WaterEntryData(
    val primaryValue: Double?,
    val secondaryValue: String?,
    val nanoSeconds: Int?,
    val seconds: Long?
) : Serializable {
    val timestamp: Timestamp?
        get() = seconds?.let { Timestamp(it, nanoSeconds ?: 0) }
}
