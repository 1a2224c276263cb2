/*
 * Simulates a download of a workout and its exercises without transferring anything. Inside the
 * view model's scope it moves the status of the workout and every exercise through PENDING, then
 * IN_PROGRESS at 10, 25, 75 and 90 percent, then COMPLETE at 100. It pauses 2.5 seconds between
 * stages. After each stage it passes the whole workout to sendWorkoutWithExerciseUpdate to be
 * saved.
 */
package com.seltafen.fitness.modules.workout.viewmodel

import androidx.lifecycle.viewModelScope
import com.seltafen.repository.db.entities.DWState
import com.seltafen.repository.db.entities.DwWorkoutWithDwExercise

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun WorkoutDetailViewModel.dummyDownloadProgress(workout: DwWorkoutWithDwExercise) {
    viewModelScope.launch {
        // The first stage only sets PENDING and leaves the percentages untouched.
        workout.dwWorkout.dwStatusInfo.dwStatus = DWState.PENDING
        workout.dwExercises.forEach {
            it.dwStatusInfo.dwStatus = DWState.PENDING
        }
        sendWorkoutWithExerciseUpdate(workout)
        // Each delay suspends only this coroutine, so the five pauses take 12.5 seconds from
        // PENDING to COMPLETE.
        delay(2500)
        workout.dwWorkout.dwStatusInfo.dwStatus = DWState.IN_PROGRESS
        workout.dwExercises.forEach { it ->
            it.dwStatusInfo.dwStatus = DWState.IN_PROGRESS
            it.dwStatusInfo.dwPercentage = 10
        }
        // The workout percentage is the mean of the exercise percentages. With three exercises at
        // 10, the sum of 30 times 100 is 3000, and dividing by 3 times 100 gives 10. It needs at
        // least one exercise, because the divisor is the count times 100.
        workout.dwWorkout.dwStatusInfo.dwPercentage =
            workout.dwExercises.sumBy {
                it.dwStatusInfo.dwPercentage
            } * 100 / (workout.dwExercises.size * 100)
        // The save is not awaited, so this coroutine goes straight on to the delay.
        sendWorkoutWithExerciseUpdate(workout)
        delay(2500)
        workout.dwWorkout.dwStatusInfo.dwStatus = DWState.IN_PROGRESS
        workout.dwExercises.forEach {
            it.dwStatusInfo.dwStatus = DWState.IN_PROGRESS
            it.dwStatusInfo.dwPercentage = 25
        }
        workout.dwWorkout.dwStatusInfo.dwPercentage =
            workout.dwExercises.sumBy {
                it.dwStatusInfo.dwPercentage
            } * 100 / (workout.dwExercises.size * 100)
        sendWorkoutWithExerciseUpdate(workout)
        delay(2500)
        workout.dwWorkout.dwStatusInfo.dwStatus = DWState.IN_PROGRESS
        workout.dwExercises.forEach {
            it.dwStatusInfo.dwStatus = DWState.IN_PROGRESS
            it.dwStatusInfo.dwPercentage = 75
        }
        workout.dwWorkout.dwStatusInfo.dwPercentage =
            workout.dwExercises.sumBy {
                it.dwStatusInfo.dwPercentage
            } * 100 / (workout.dwExercises.size * 100)
        sendWorkoutWithExerciseUpdate(workout)
        delay(2500)
        workout.dwWorkout.dwStatusInfo.dwStatus = DWState.IN_PROGRESS
        workout.dwExercises.forEach {
            it.dwStatusInfo.dwStatus = DWState.IN_PROGRESS
            it.dwStatusInfo.dwPercentage = 90
        }
        workout.dwWorkout.dwStatusInfo.dwPercentage =
            workout.dwExercises.sumBy {
                it.dwStatusInfo.dwPercentage
            } * 100 / (workout.dwExercises.size * 100)

        sendWorkoutWithExerciseUpdate(workout)
        delay(2500)
        // The final stage marks both the workout and its exercises COMPLETE, so the mean below
        // comes to 100.
        workout.dwWorkout.dwStatusInfo.dwStatus = DWState.COMPLETE
        workout.dwExercises.forEach {
            it.dwStatusInfo.dwStatus = DWState.COMPLETE
            it.dwStatusInfo.dwPercentage = 100
        }
        workout.dwWorkout.dwStatusInfo.dwPercentage =
            workout.dwExercises.sumBy {
                it.dwStatusInfo.dwPercentage
            } * 100 / (workout.dwExercises.size * 100)

        sendWorkoutWithExerciseUpdate(workout)
    }
}
