/*
 * Pairs a map of DayActivity values keyed by string with an id and a remote path, so the map can
 * travel through code that expects a BaseAggregateWrap. The companion factory derives both id and
 * path from the ACTIVITY aggregate key, so callers supply only the map.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.data.AGGREGATES
import com.seltafen.repository.data.DayActivity

import java.util.HashMap

import org.json.JSONObject

class ActivityAggregateWrap(
    private val _id: String,
    private val _path: String,
    val map: HashMap<String, DayActivity>
) : BaseAggregateWrap() {
    override fun getId() = _id
    override fun getRemotePath() = _path

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): HashMap<String, DayActivity> {
        // Returns the same map instance held in map, so any change made through the result is also
        // seen through map.
        return map
    }

    companion object {
        /**
         * The id and the path both come from AGGREGATES.ACTIVITY.value, so the two stay tied to
         * that one key.
         */
        fun makeWrap(map: HashMap<String, DayActivity>): ActivityAggregateWrap {
            return ActivityAggregateWrap(
                AGGREGATES.ACTIVITY.value,
                AggregateRepository.activeAggregateOf(AGGREGATES.ACTIVITY.value),
                map
            )
        }
    }
}
