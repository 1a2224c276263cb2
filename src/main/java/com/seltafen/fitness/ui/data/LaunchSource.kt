package com.seltafen.fitness.ui.data

/**
 * Where a screen was opened from, passed on in its arguments as value.
 */
enum class LaunchSource(val value: String) {
    EXPLORE("explore"),
    EXPLORE_MEAL_SCHEDULE("explore_meal_schedule")
}
