package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

/**
 * The sets last logged for an exercise and log type, kept in the user's app_info exercises
 * document.
 */
data class ExerciseInfo(
    @get:PropertyName("sets") @set:PropertyName("sets") var sets: List<ExLogs>? = null,
    @get:PropertyName("date") @set:PropertyName("date") var date: Timestamp? = null
) : Model()

/**
 * One set of ExerciseInfo; which of value, weight and duration is set depends on refType.
 */
data class ExLogs(
    @get:PropertyName("value") @set:PropertyName("value") var value: Int? = null,
    @get:PropertyName("weight") @set:PropertyName("weight") var weight: Double? = null,
    @get:PropertyName("duration") @set:PropertyName("duration") var duration: Int? = null,
    @get:PropertyName("completed") @set:PropertyName("completed") var completed: Boolean = false,
    @get:PropertyName("ref_type") @set:PropertyName("ref_type") var refType: String? = null,
    @get:PropertyName("eid") @set:PropertyName("eid") var eid: String? = null,
    @get:PropertyName("name") @set:PropertyName("name") var name: String? = null
)
