package com.seltafen.fitness.ui.data

/**
 * The activity figures shown on the activity cards and stats; key is the name in the trainer's
 * and the user's activities config.
 */
enum class ActivityViewType(val key: String, val displayString: String) {
    STEPS("steps", "Steps"),
    ENERGY_BURNED("energy", "Energy"),
    DISTANCE_TRAVELLED("distance", "Distance"),
    MOVE_MINUTES("move_minutes", "Move Minutes"),
    FLIGHTS_CLIMBED("flights", "Flights")
}
