package com.seltafen.fitness.modules.workout.viewmodel

import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardExerciseCell
import com.seltafen.fitness.modules.workout.viewmodel.dummyDownloadProgress as runDummyDownloadProgress
import com.seltafen.fitness.modules.workout.viewmodel.getAlternateExercises as findAlternateExercises
import com.seltafen.fitness.modules.workout.viewmodel.sendWorkoutWithExerciseUpdate as writeWorkoutWithExercise
import com.seltafen.repository.data.ExerciseMeta
import com.seltafen.repository.db.entities.DwWorkoutWithDwExercise

/**
 * Runs the simulated download of DummyDownloadProgress.kt for the view model.
 */
internal fun simulateDownloadProgress(workout: DwWorkoutWithDwExercise, viewModel: WorkoutDetailViewModel) {
    viewModel.runDummyDownloadProgress(workout)
}

/**
 * Stores the workout and its exercises' download rows (SendWorkoutWithExerciseUpdate.kt).
 */
internal fun updateWorkoutWithExercise(workout: DwWorkoutWithDwExercise, viewModel: WorkoutDetailViewModel) {
    viewModel.writeWorkoutWithExercise(workout)
}

/**
 * Reports the alternates of an exercise as cards (GetAlternateExercises.kt).
 */
internal fun loadAlternateExercises(
    primaryExerciseMeta: ExerciseMeta,
    alternates: (List<WorkoutDetailCardExerciseCell>) -> Unit,
    viewModel: WorkoutDetailViewModel,
    groupIndex: Int,
    exerciseIndex: Int
) {
    viewModel.findAlternateExercises(primaryExerciseMeta, alternates, groupIndex, exerciseIndex)
}
