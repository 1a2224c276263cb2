package com.seltafen.fitness.chromecast

/**
 * Cast state of the live workout.
 */
enum class ChromeCastStatus {
    LOCAL
}
