package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

/**
 * The summary of a WorkoutDayWise kept in the workout aggregate, keyed by "<dayId>:<workoutId>".
 */
data class WorkoutProgress(
    @get:PropertyName("avg_hr") @set:PropertyName("avg_hr") var avg_hr: Int? = null,
    @get:PropertyName("min_hr") @set:PropertyName("min_hr") var min_hr: Int? = null,
    @get:PropertyName("max_hr") @set:PropertyName("max_hr") var max_hr: Int? = null,
    @get:PropertyName("cals") @set:PropertyName("cals") var cals: Int? = null,
    @SerializedName("exCount") @get:PropertyName("exCount") @set:PropertyName("exCount") var exerciseCount: Int? = null,
    @get:PropertyName("completed") @set:PropertyName("completed") var completed: Int? = null,
    @get:PropertyName("duration") @set:PropertyName("duration") var duration: Int? = null,
    @get:PropertyName("date") @set:PropertyName("date") var date: Timestamp? = null,
    @get:PropertyName("is_complete") @set:PropertyName("is_complete") var is_complete: Boolean? = null,
    @get:PropertyName("feedback") @set:PropertyName("feedback") var feedback: Int? = null,
    @get:PropertyName("notes") @set:PropertyName("notes") var notes: String? = null,
    @get:PropertyName("start_time") @set:PropertyName("start_time") var start_time: Timestamp? = null,
    @get:PropertyName("end_time") @set:PropertyName("end_time") var end_time: Timestamp? = null,
    @get:PropertyName("source") @set:PropertyName("source") var source: String? = null
) : Model() {
    val startTime: Timestamp?
        @Exclude get() = start_time

    val endTime: Timestamp?
        @Exclude get() = end_time
}

/**
 * An on-demand (explore or schedule) workout done on a day, kept in the od_workout aggregate.
 */
data class ODWorkoutAggregate(
    @get:PropertyName("meta") @set:PropertyName("meta") var meta: ODWorkoutMeta? = null,
    @get:PropertyName("source") @set:PropertyName("source") var source: String? = null,
    @get:PropertyName("createdAt") @set:PropertyName("createdAt") var createdAt: Timestamp? = null
) : Model()

/**
 * The workouts planned for a day; duration is in minutes.
 */
data class WorkoutTarget(
    @get:PropertyName("data") @set:PropertyName("data") var data: List<WorkoutTargetInfo>? = null
) : Model()

data class WorkoutTargetInfo(
    @get:PropertyName("duration") @set:PropertyName("duration") var duration: Int? = null,
    @get:PropertyName("type") @set:PropertyName("type") var type: String? = null
) : Model()

/**
 * A day's progress record used by the workout progress screens; the exercise reps are read from
 * the raw document.
 */
class WorkoutProgressDayWise : Model()

data class WorkoutFitnessData(
    var calories: Int? = null,
    var heartRateAvg: Int? = null,
    var heartRateMin: Int? = null,
    var heartRateMax: Int? = null
)

/**
 * True when the tracker gave no value at all.
 */
fun WorkoutFitnessData.hasEmptyValue(): Boolean =
    calories == null && heartRateAvg == null && heartRateMin == null && heartRateMax == null
