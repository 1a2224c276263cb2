package com.seltafen.repository.data

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

/**
 * The best set of an exercise on one day.
 */
data class ExerciseMax(
    @get:PropertyName("duration") @set:PropertyName("duration") var duration: Int? = null,
    @get:PropertyName("weight") @set:PropertyName("weight") var weight: Double? = null,
    @get:PropertyName("reps") @set:PropertyName("reps") var reps: Int? = null
) {
    val maxDuration: Int
        @Exclude get() = duration ?: 0

    val maxWeight: Double
        @Exclude get() = weight ?: 0.0

    val maxReps: Int
        @Exclude get() = reps ?: 0
}

/**
 * Per exercise: its name, the daily maxima of each log type keyed by yyyyMMdd date, and which log
 * types the user bookmarked.
 */
data class ExerciseMaxType(
    @get:PropertyName("name") @set:PropertyName("name") var name: String? = null,
    @get:PropertyName("duration") @set:PropertyName("duration") var duration: HashMap<String, ExerciseMax>? = null,
    @get:PropertyName("reps") @set:PropertyName("reps") var reps: HashMap<String, ExerciseMax>? = null,
    @get:PropertyName("repsAndWeight") @set:PropertyName("repsAndWeight") var repsAndWeight: HashMap<String, ExerciseMax>? = null,
    @get:PropertyName("bookmark") @set:PropertyName("bookmark") var bookmark: HashMap<String, Boolean>? = null
)
