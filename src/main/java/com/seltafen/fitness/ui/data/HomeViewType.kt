package com.seltafen.fitness.ui.data

/**
 * The cards of the home screen; value is the key used in the trainer's and the app's config.
 */
enum class HomeViewType(val value: String) {
    WORKOUT("workout"),
    NUTRITION("nutrition"),
    WATER("water"),
    ACTIVITY("activity"),
    LIVE_SESSION("live_session")
}
