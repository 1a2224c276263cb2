/*
 * Wraps a map of ExerciseMaxType values keyed by string as an aggregate, and returns the map
 * itself as the data object. makeWrap sets the id to the exercise aggregate's value and the remote
 * path to the repository's active aggregate for that value.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.data.AGGREGATES
import com.seltafen.repository.data.ExerciseMaxType
import org.json.JSONObject

class ExerciseAggregateWrap(
    private val _id: String,
    private val _path: String,
    val map: HashMap<String,ExerciseMaxType>
): BaseAggregateWrap() {
    override fun getId() = _id
    override fun getRemotePath() = _path

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any?> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return map
    }

    companion object {
        fun makeWrap(map: HashMap<String, ExerciseMaxType>) = ExerciseAggregateWrap(
            AGGREGATES.EXERCISE.value,
            AggregateRepository.activeAggregateOf(AGGREGATES.EXERCISE.value), map)

    }
}
