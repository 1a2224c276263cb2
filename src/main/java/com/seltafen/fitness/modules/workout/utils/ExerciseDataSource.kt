package com.seltafen.fitness.modules.workout.utils

/**
 * Keys of the responses the exercise detail screen is built from.
 */
enum class ExerciseDataSource {
    EXERCISE
}
