package com.seltafen.fitness.ui.workout

import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardExerciseCell

/**
 * Loads the alternates of an exercise through LoadAlternateExercises.kt.
 */
internal suspend fun fetchAlternateExercises(
    exCell: ExerciseCell,
    alternates: (List<WorkoutDetailCardExerciseCell>) -> Unit,
    viewModel: LiveWorkoutViewModel
) {
    viewModel.loadAlternateExercises(exCell, alternates)
}
