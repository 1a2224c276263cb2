/*
 * Loads the alternates of one exercise cell and returns them as detail cards through the
 * alternates callback. The list from the repository is stored on the given cell and on every
 * stateCells exercise with the same group index and refPath. Each entry then becomes a card.
 * loadDataLD is posted false on both paths.
 */
package com.seltafen.fitness.ui.workout

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardExerciseCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.makeExerciseCardCell
import com.seltafen.repository.core.ExerciseRepository

suspend fun LiveWorkoutViewModel.loadAlternateExercises(
    exCell: ExerciseCell,
    alternates: (List<WorkoutDetailCardExerciseCell>) -> Unit
) {
    val cachedExRef = ExerciseRepository.getCachedData(exCell.exercise.refPath!!)
    // Without a cached reference the callback gets an empty list.
    if (cachedExRef == null) {
        alternates.invoke(emptyList())
    } else {
        val alternateList = ExerciseRepository.getAlternates(exCell.exercise, cachedExRef, true)
        exCell.alternateExerciseList = alternateList

        stateCells.filterIsInstance<ExerciseCell>().filter {
            it.groupIndex == exCell.groupIndex && it.exercise.refPath == exCell.exercise.refPath
        }.forEach { cell ->
            cell.alternateExerciseList = alternateList
        }

        val cells = mutableListOf<WorkoutDetailCardExerciseCell>()
        alternateList.forEach {
            // The last flag is true for the alternate whose remotePath equals the cell's current
            // refPath, which marks the one now in use.
            val cell = makeExerciseCardCell(
                exCell.groupIndex, exCell.exerciseRepeatIndex, exCell.exercise, it,
                exCell.exMeta().refPath == it.exWrap.remotePath
            )
            cells.add(cell)
        }
        // Only the first two cards get labels, so with a single alternate no alternate title is
        // set.
        cells.firstOrNull()?.label = app.getString(R.string.primaryTitle)
        cells.getOrNull(1)?.label = app.getString(R.string.alternateTitle)
        alternates.invoke(cells)
    }
    loadDataLD.postValue(false)
}
