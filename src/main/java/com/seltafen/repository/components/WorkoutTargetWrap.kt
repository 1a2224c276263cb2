/*
 * Wraps a map of workout targets as an aggregate wrap, with the workout target enum value as id
 * and the active aggregate for that value as remote path.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.data.AGGREGATES_TARGET
import com.seltafen.repository.data.WorkoutTarget

import java.util.HashMap

import org.json.JSONObject

class WorkoutTargetWrap(val _path: String, val _id: String, val map: HashMap<String, WorkoutTarget>): BaseAggregateWrap() {

    companion object {
        /**
         * Path comes first in this constructor, so arguments go path then id, as in the workout
         * aggregate wrap.
         */
        fun makeWrap(map: HashMap<String, WorkoutTarget>): WorkoutTargetWrap {
            val path = AggregateRepository.activeAggregateOf(AGGREGATES_TARGET.WORKOUT.value)
            return WorkoutTargetWrap(path, AGGREGATES_TARGET.WORKOUT.value, map)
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
