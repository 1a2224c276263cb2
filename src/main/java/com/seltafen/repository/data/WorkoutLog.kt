package com.seltafen.repository.data

import com.google.firebase.firestore.PropertyName

/**
 * One logged set of an exercise in a workout day-wise document. ref_type is an ExerciseType value;
 * value holds the reps, duration the seconds and weight the load.
 */
data class WorkoutLog(
    @get:PropertyName("ref_type") @set:PropertyName("ref_type") var ref_type: String? = null,
    @get:PropertyName("value") @set:PropertyName("value") var value: Int = 0,
    @get:PropertyName("weight") @set:PropertyName("weight") var weight: Double = 0.0,
    @get:PropertyName("duration") @set:PropertyName("duration") var duration: Int = 0,
    @get:PropertyName("completed") @set:PropertyName("completed") var completed: Boolean = false,
    @get:PropertyName("eid") @set:PropertyName("eid") var eid: String? = null,
    @get:PropertyName("name") @set:PropertyName("name") var name: String? = null
) {
    /** Nothing logged yet: no reps, weight or duration. */
    fun isEmpty(): Boolean = value == 0 && weight == 0.0 && duration == 0
}

/**
 * The larger of a stored maximum and a new log, compared by the log's type: longer duration,
 * heavier weight (then more reps), or more reps.
 */
fun max(max: ExerciseMax, refType: String?, log: WorkoutLog): ExerciseMax {
    return when (refType) {
        ExerciseType.DURATION.value ->
            if (log.duration > max.maxDuration) ExerciseMax(log.duration) else max
        ExerciseType.REPS_W_WEIGHT.value -> {
            val weight = log.weight
            if (weight > max.maxWeight || (weight == max.maxWeight && log.value > max.maxReps))
                ExerciseMax(weight = log.weight, reps = log.value)
            else max
        }
        ExerciseType.REPS.value ->
            if (log.value > max.maxReps) ExerciseMax(reps = log.value) else max
        else -> max
    }
}
