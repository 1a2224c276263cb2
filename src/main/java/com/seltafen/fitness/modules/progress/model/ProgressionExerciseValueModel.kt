package com.seltafen.fitness.modules.progress.model

import com.seltafen.repository.data.ExerciseMax
import java.io.Serializable

/**
 * An exercise's first and latest maxima with their yyyyMMdd dates; endValue is null with a single
 * entry.
 */
class ProgressionExerciseValueModel(
    val startValue: Pair<String, ExerciseMax?>,
    val endValue: Pair<String, ExerciseMax?>?
) : Serializable
