package com.seltafen.fitness.modules.workout.utils

/**
 * Keys of the responses the workout detail screen is built from.
 */
enum class WorkoutDataSource {
    DAYWISE_PROGRESS,
    WORKOUT
}
