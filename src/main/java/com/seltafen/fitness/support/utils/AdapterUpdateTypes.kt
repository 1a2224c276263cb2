package com.seltafen.fitness.support.utils

/**
 * Payloads for partial rebinds of adapter rows.
 */
enum class AdapterUpdateTypes {
    WORKOUT_HEADER_DL_PROGRESS_UPDATE
}
