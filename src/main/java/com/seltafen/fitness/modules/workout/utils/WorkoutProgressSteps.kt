/*
 * Data class bundling one progress step: its step type, exercise name and media, repetition and
 * weight strings with their types and suffix, set count, rest and current set.
 */
package com.seltafen.fitness.modules.workout.utils

import com.seltafen.repository.data.MediaModel

/**
 * Every field except workoutProgressStepType and currentSet is nullable, and no parameter has a
 * default, so callers pass all thirteen values.
 */
data class WorkoutProgressSteps(val workoutProgressStepType: WorkoutProgressStepType,
                                val exerciseName: String?,
                                val media: List<MediaModel>?,
                                val repetitions: String?,
                                val exerciseType: String?,
                                val repetitionType: String?,
                                val weights: String?,
                                val weightType: String?,
                                val weightSuffix: String?,
                                val setCount: Int?,
                                val suffix: String?,
                                val rest: Int?,
                                 val currentSet: Int)
