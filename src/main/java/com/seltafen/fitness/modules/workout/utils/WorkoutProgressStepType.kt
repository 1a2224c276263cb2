package com.seltafen.fitness.modules.workout.utils

/**
 * Kind of a step in a workout's progress: an exercise set or a rest.
 */
enum class WorkoutProgressStepType {
    EXERCISE,
    REST
}
