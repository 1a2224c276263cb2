package com.seltafen.fitness.ui.workout

/**
 * Segments of a HIIT cardio workout.
 */
enum class CardioHIITType(val value: String) {
    WARM_UP("warm_up"),
    HIGH_INTENSITY("high_intensity"),
    STEADY_STATE("steady_state"),
    COOL_DOWN("cool_down")
}
