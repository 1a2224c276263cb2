/*
 * Exposes the workout aggregate from AggregateRepository as LiveData, keeps the latest successful
 * value, and uses it to fill in progress percentages on workout cells. updateList does nothing
 * until the LiveData from getWorkoutAggregate has been observed and has received a successful
 * emission.
 */
package com.seltafen.fitness.modules.home.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.seltafen.fitness.modules.home.cell.homeActivity.WorkoutCell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.WorkoutAggregateWrap
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.data.WorkoutProgress

class WorkoutListViewModel(app: Application) : BaseScopeViewModel(app) {
    /**
     * Holds the last successful aggregate, and a failed emission leaves the earlier value in
     * place.
     */
    private val workoutAggregateLiveData = MutableLiveData<WorkoutAggregateWrap>()

    private fun getWorkoutAggregateWrap(): WorkoutAggregateWrap? {
        return workoutAggregateLiveData.value
    }

    fun getWorkoutAggregate(): LiveData<WorkoutAggregateWrap> {
        // Each call builds a new switchMap, and an unsuccessful emission returns the same LiveData
        // with its value unchanged.
        return Transformations.switchMap(AggregateRepository.observeWorkout()) {
            if (it.isSuccessful)
                workoutAggregateLiveData.value = it.data() as WorkoutAggregateWrap
            workoutAggregateLiveData
        }
    }

    /**
     * Sets each cell's progress percent from the aggregate's progress for [dayId], or 0 when none is recorded.
     */
    fun updateList(dayId: String, cells: List<WorkoutCell>) {
        getWorkoutAggregateWrap()?.let { wrapper ->
            for (workoutCell in cells) {
                // Progress is looked up under the key "dayId:workoutId", and a workout with no id
                // gives the key "dayId:null".
                wrapper.map["$dayId:${workoutCell.workout.workout?.id}"]?.let { workoutProgress ->
                    workoutCell.workout.workoutProgressPercent = getExercisesProgress(workoutProgress)
                } ?: kotlin.run {
                    workoutCell.workout.workoutProgressPercent = 0.0
                }
            }
        }
    }

    /**
     * For example, 3 completed out of 12 exercises gives 25.0. Missing counts count as 0, and a
     * count of 0 returns 0 rather than dividing.
     */
    private fun getExercisesProgress(workoutProgress: WorkoutProgress): Double {
        val completed = workoutProgress.completed?.toDouble() ?: 0.0
        var exerciseCount = workoutProgress.exerciseCount?.toDouble() ?: 0.0
        if (exerciseCount == 0.0)
            return 0.0
        return (completed / exerciseCount.toDouble()) * 100
    }


}
