/*
 * Pairs a map of DayActivityTarget values keyed by string with an id and a remote path as a
 * BaseAggregateWrap. The companion factory derives both from the ACTIVITY key of
 * AGGREGATES_TARGET, not AGGREGATES, so callers pass only the map.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.data.AGGREGATES_TARGET
import com.seltafen.repository.data.DayActivityTarget

import java.util.HashMap

import org.json.JSONObject

class ActivityTargetWrap(
    private val _id: String,
    private val _path: String,
    val map: HashMap<String, DayActivityTarget>
) : BaseAggregateWrap() {
    override fun getId() = _id
    override fun getRemotePath() = _path

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): HashMap<String, DayActivityTarget> {
        // Hands back the map reference itself, so edits to the returned map also show up in map.
        return map
    }

    companion object {
        /**
         * The path is looked up through AggregateRepository.activeAggregateOf with the same key
         * used as the id.
         */
        fun makeWrap(map: HashMap<String, DayActivityTarget>): ActivityTargetWrap {
            return ActivityTargetWrap(
                AGGREGATES_TARGET.ACTIVITY.value,
                AggregateRepository.activeAggregateOf(AGGREGATES_TARGET.ACTIVITY.value),
                map
            )
        }
    }
}
