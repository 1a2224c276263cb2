package com.seltafen.fitness.modules.profile.utils

/**
 * Sources the measurement lists are built from.
 */
enum class TrackMeasurementDataSource {
    MEASUREABLES
}
