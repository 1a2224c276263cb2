/*
 * Wraps ODWorkoutAggregate values nested two string keys deep as an aggregate record. The id and
 * path are stored in public fields at construction. The factory fills them from the OD_WORKOUT
 * aggregate key and AggregateRepository's active path for it.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.data.AGGREGATES
import com.seltafen.repository.data.ODWorkoutAggregate
import java.util.HashMap
import org.json.JSONObject

class ODWorkoutAggregateWrap(
    val _id: String,
    val _path: String,
    val map: HashMap<String, HashMap<String, ODWorkoutAggregate>>
) : BaseAggregateWrap() {
    override fun getId(): String {
        return _id
    }

    override fun getRemotePath(): String {
        return _path
    }

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    /**
     * Returns the nested map itself, so callers must cast it back to the two-level type.
     */
    override fun toDataObject(): Any {
        return map
    }

    companion object {
        fun makeWrap(map: HashMap<String, HashMap<String, ODWorkoutAggregate>>): ODWorkoutAggregateWrap {
            return ODWorkoutAggregateWrap(
                AGGREGATES.OD_WORKOUT.value,
                AggregateRepository.activeAggregateOf(AGGREGATES.OD_WORKOUT.value), map
            )
        }
    }
}
