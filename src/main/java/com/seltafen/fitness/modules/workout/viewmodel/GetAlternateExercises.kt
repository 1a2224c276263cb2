/*
 * Builds the selectable exercise cards for one slot, identified by group and exercise index, and
 * delivers them through the alternates callback. It reads the cached data for the primary exercise
 * and fetches its alternates from ExerciseRepository. It raises loadDataLD during the fetch only
 * when the alternates are not cached. The card that matches the stored choice in altSelectMap is
 * marked selected; without a stored choice, the first alternate is selected.
 */
package com.seltafen.fitness.modules.workout.viewmodel

import androidx.lifecycle.viewModelScope
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardExerciseCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.makeExerciseCardCell
import com.seltafen.fitness.ui.R
import com.seltafen.repository.core.ExerciseRepository
import com.seltafen.repository.data.ExerciseMeta

import kotlinx.coroutines.launch

internal fun WorkoutDetailViewModel.getAlternateExercises(
    primaryExerciseMeta: ExerciseMeta,
    alternates: (List<WorkoutDetailCardExerciseCell>) -> Unit,
    groupIndex: Int,
    exerciseIndex: Int,
) {
    viewModelScope.launch {
        val exerciseData =
            ExerciseRepository.getCachedData(primaryExerciseMeta.refPath!!)
        if (exerciseData == null) {
            alternates.invoke(listOf())
            return@launch
        }

        if (!ExerciseRepository.areAlternatesCached(primaryExerciseMeta, exerciseData)) {
            // Once loading is shown, each later return posts false again.
            loadDataLD.postValue(true)
        }

        val alternateExercises = ExerciseRepository.getAlternates(
            primaryExerciseMeta,
            exerciseData,
            true,
        )

        if (alternateExercises.isEmpty()) {
            loadDataLD.postValue(false)
            alternates.invoke(listOf())
            return@launch
        }

        var currentSelectAlternate = alternateExercises.first()
        loadDataLD.postValue(false)

        // A stored choice for this slot overrides the first alternate; the cards match it by
        // exWrap.id.
        val selectedAlternate = ExerciseRepository.altSelectMap[Pair(groupIndex, exerciseIndex)]
        if (selectedAlternate != null)
            currentSelectAlternate = selectedAlternate//finding selected one here

        val alternateExerciseCell = alternateExercises.map {
            makeExerciseCardCell(
                groupIndex = groupIndex,
                exerciseIndex = exerciseIndex,
                primaryExerciseMeta = primaryExerciseMeta,
                altExData = it,
                selected = currentSelectAlternate.exWrap.id == it.exWrap.id
            )
        }

        // With a single alternate, only the primary title is set.
        alternateExerciseCell.firstOrNull()?.label = app.getString(R.string.primaryTitle)
        alternateExerciseCell.getOrNull(1)?.label = app.getString(R.string.alternateTitle)

        alternates.invoke(alternateExerciseCell)
    }
}
