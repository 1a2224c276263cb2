/*
 * Wraps a map of workout progress entries as an aggregate wrap whose id is the workout aggregate
 * enum value and whose remote path is the active aggregate for that value.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.data.AGGREGATES
import com.seltafen.repository.data.WorkoutProgress

import java.util.HashMap

import org.json.JSONObject

class WorkoutAggregateWrap(val _path: String, val _id: String, val map: HashMap<String, WorkoutProgress>): BaseAggregateWrap() {

    companion object {
        /**
         * Arguments go path first and id second, the reverse of the water target wrap's
         * constructor order.
         */
        fun makeWrap(map: HashMap<String, WorkoutProgress>): WorkoutAggregateWrap {
            val path = AggregateRepository.activeAggregateOf(AGGREGATES.WORKOUT.value)
            return WorkoutAggregateWrap(path, AGGREGATES.WORKOUT.value, map)
        }
    }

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

    override fun toDataObject(): Any? {
        return map
    }

}
