/*
 * Wraps a string-keyed map of water aggregates as a BaseAggregateWrap whose data object is the map
 * itself.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.data.AGGREGATES
import com.seltafen.repository.data.WaterAggregate

import java.util.HashMap

import org.json.JSONObject

class WaterAggregateWrap(private val _id: String, private val _path: String, val waterAggregate: HashMap<String, WaterAggregate>) : BaseAggregateWrap() {

    override fun getId() = _id

    override fun getRemotePath() = _path

    override fun toJSON(): JSONObject = TODO("Not yet implemented")

    override fun toHashMap(): HashMap<String, Any> = TODO("Not yet implemented")

    override fun toDataObject() = waterAggregate

    companion object {
        /**
         * Uses the water aggregate key as the id and AggregateRepository's active aggregate for
         * that key as the remote path.
         */
        fun makeWrap(map: HashMap<String, WaterAggregate>): WaterAggregateWrap {
            return WaterAggregateWrap(AGGREGATES.WATER.value, AggregateRepository.activeAggregateOf(AGGREGATES.WATER.value), map)
        }
    }

}
