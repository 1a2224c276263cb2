package com.seltafen.fitness.ui.data

/**
 * The activity figures shown on the activity cards and stats.
 */
enum class ActivityViewType {
    STEPS,
    ENERGY_BURNED,
    DISTANCE_TRAVELLED,
    MOVE_MINUTES,
    FLIGHTS_CLIMBED
}
