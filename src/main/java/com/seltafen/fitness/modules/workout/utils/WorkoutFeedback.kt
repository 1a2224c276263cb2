package com.seltafen.fitness.modules.workout.utils

/**
 * How hard the user found a workout; stored as the ordinal.
 */
enum class WorkoutFeedback {
    EASY,
    JUST_RIGHT,
    HARD
}
