package com.seltafen.fitness.ui.workout

import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardExerciseCell
import com.seltafen.repository.data.Media
import kotlinx.coroutines.launch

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

/**
 * Publishes the resolved streams of the workout's media through ResolveStreamUrls.kt.
 */
internal fun LiveWorkoutViewModel.resolveUrls(
    firstMedia: Media?,
    secondMedia: Media?,
    firstResolvedMedia: ResolvedMediaModel?,
    secondResolvedMedia: ResolvedMediaModel?
) {
    launch { resolveStreamUrls(firstMedia, firstResolvedMedia, secondMedia, secondResolvedMedia) }
}
