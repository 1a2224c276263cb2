package com.seltafen.fitness.ui.data

/**
 * The activity trackers the app can read from; value is the name stored with the user's data.
 */
enum class FitnessTracker(val value: String, val displayName: String) {
    GOOGLE_FIT("google_fit", "Google Fit"),
    FITBIT("fitbit", "Fitbit")
}
