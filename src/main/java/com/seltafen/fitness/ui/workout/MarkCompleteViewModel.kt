/*
 * Records the end of a workout in the day-wise record held by WorkoutDayWiseRepository. setUp runs
 * first: it stores the workout and day id and calls initDayWise from the base view model.
 * markWorkoutComplete can re-key the local copy to another date, then fills in duration, feedback,
 * counts, calories, heart rates, times, type, plan and source, and ends with saveState.
 */
package com.seltafen.fitness.ui.workout

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.WeekWrap
import com.seltafen.repository.components.WorkoutAggregateWrap
import com.seltafen.repository.components.WorkoutDayWiseWrap
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.WorkoutDayWiseRepository
import com.seltafen.repository.data.Workout
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.Timestamp

import java.util.Date

class MarkCompleteViewModel(
    app: Application,
    private val appPreference: AppPreference
) : BaseWorkoutViewModel(app, appPreference) {

    private val weekWrapLiveData = MutableLiveData<WeekWrap>()

    fun setUp(wo: Workout, dayId: String?) {
        workout = wo
        this.dayId = dayId
        initDayWise(wo)
    }


    /**
     * Exposes the repository's workout aggregate stream, cast unchecked to the typed resource
     * LiveData.
     */
    fun workoutAggregateObserver(): LiveData<Resource<WorkoutAggregateWrap>> {
        return AggregateRepository.observeWorkout() as LiveData<Resource<WorkoutAggregateWrap>>
    }

    /**
     * Mutates WorkoutDayWiseRepository.localCopy in place. If that copy is null and no override is
     * given, every assignment is skipped but saveState still runs.
     */
    fun markWorkoutComplete(
        workoutDuration: Int,
        feedBackSelected: Int,
        totalExercisesCount: Int,
        cals: Int?, minHr: Int?, maxHr: Int?, avgHr: Int?,
        type: String,
        source: String?,
        feedBackReview: String,
        overrideDate: String? = null
    ) {
        // updating client workout

        var workoutDayWiseWrap = WorkoutDayWiseRepository.localCopy

        // Re-keying happens only when the copy's id does not already begin with the override date.
        // It needs a local copy with a dayWise, since the !! calls throw otherwise.
        if (!overrideDate.isNullOrEmpty()) {
            if (workoutDayWiseWrap?.id?.startsWith(overrideDate) != true) {
                // re-key the local copy onto the override date, keeping the part after the first ':'
                val key = workoutDayWiseWrap!!.id
                // For id d1:w7 and override d2, this gives d2:w7; an id with no ':' gives d2
                // followed by ':'.
                val newKey = "$overrideDate:${key.dropWhile { it != ':' }.drop(1)}"
                WorkoutDayWiseRepository.localCopy =
                    WorkoutDayWiseWrap.makeCopy(
                        newKey,
                        workoutDayWiseWrap.dayWise!!.copy()
                    )
                // Updating dayId makes the workoutId built below carry the override date too.
                dayId = overrideDate
                workoutDayWiseWrap = WorkoutDayWiseRepository.localCopy
            }
        }
        workoutDayWiseWrap?.dayWise?.duration = workoutDuration
        workoutDayWiseWrap?.dayWise?.feedback = feedBackSelected
        workoutDayWiseWrap?.dayWise?.exCount = totalExercisesCount
        // The completed count equals the total, so every exercise counts as done.
        workoutDayWiseWrap?.dayWise?.completed = totalExercisesCount
        workoutDayWiseWrap?.dayWise?.cals = cals ?: 0
        workoutDayWiseWrap?.dayWise?.min_hr = minHr ?: 0
        workoutDayWiseWrap?.dayWise?.max_hr = maxHr ?: 0
        workoutDayWiseWrap?.dayWise?.avg_hr = avgHr ?: 0
        workoutDayWiseWrap?.dayWise?.is_complete = true
        workoutDayWiseWrap?.dayWise?.date = Timestamp(Date())
        workoutDayWiseWrap?.dayWise?.notes = feedBackReview
        // End time is start plus duration in seconds: a start of 1000 and a duration of 300 give
        // 1300, passed on as 1,300,000 ms. Without a start time it falls back to now.
        var endTime = workoutDayWiseWrap?.dayWise?.start_time?.seconds?.plus(workoutDuration)
        if (endTime == null) endTime = System.currentTimeMillis() / 1000
        workoutDayWiseWrap?.dayWise?.end_time = Timestamp(Date(endTime * 1000))
        workoutDayWiseWrap?.dayWise?.type = type

        // With no active plan, the record is filed under plan id free.
        val planId = PlanRepository.getActivePlan()?.id ?: "free"
        workoutDayWiseWrap?.dayWise?.workoutId = "$dayId:${workout?.id}"
        workoutDayWiseWrap?.dayWise?.plan_id = planId
        workoutDayWiseWrap?.dayWise?.source = source
        saveState()
    }


    class PrefViewModelFactory(
        private val mApplication: Application,
        private val appPreference: AppPreference
    ) : ViewModelProvider.Factory {

        /**
         * Returns a MarkCompleteViewModel whatever class is requested.
         */
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return MarkCompleteViewModel(
                mApplication,
                appPreference
            ) as T
        }
    }

}
