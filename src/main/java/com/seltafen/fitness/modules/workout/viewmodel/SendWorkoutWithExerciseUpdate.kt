/*
 * Saves a workout and its exercises in a coroutine that callers do not await, writing the workout
 * row before the exercise rows.
 */
package com.seltafen.fitness.modules.workout.viewmodel

import androidx.lifecycle.viewModelScope
import com.seltafen.repository.db.entities.DwWorkoutWithDwExercise

import kotlinx.coroutines.launch

internal fun WorkoutDetailViewModel.sendWorkoutWithExerciseUpdate(
    workout: DwWorkoutWithDwExercise,
) {
    viewModelScope.launch {
        dwWorkoutDao.insertOrReplaceItem(workout.dwWorkout)
        dwExerciseDao.insertOrIgnoreAll(workout.dwExercises)
    }
}
