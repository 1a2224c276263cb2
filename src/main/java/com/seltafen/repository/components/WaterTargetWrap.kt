/*
 * Wraps a map of water targets keyed by string so it can be handled as an aggregate wrap, exposing
 * a fixed id, a remote path and the map itself as its data object.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.data.AGGREGATES_TARGET
import com.seltafen.repository.data.WaterTarget

import java.util.HashMap

import org.json.JSONObject

class WaterTargetWrap(private val _id: String,
                      private val _path: String,
                      val waterAggregate: HashMap<String, WaterTarget>): BaseAggregateWrap() {

    companion object {
        /**
         * Uses the water target enum value both as the id and as the key for looking up the active
         * aggregate path; this constructor takes id before path.
         */
        fun makeWrap(map: HashMap<String, WaterTarget>): WaterTargetWrap {
            val path = AggregateRepository.activeAggregateOf(AGGREGATES_TARGET.WATER.value)
            return WaterTargetWrap(AGGREGATES_TARGET.WATER.value, path, map)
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
        return waterAggregate
    }

}
