/*
 * Wraps measurement aggregates as a two-level map, outer key to inner key to any value, under the
 * aggregate contract. The id and remote path are fixed at construction. The factory takes them
 * from the MEASUREMENTS aggregate key and the path AggregateRepository currently reports as active
 * for that key.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.data.AGGREGATES
import java.util.HashMap
import org.json.JSONObject

class MeasurementAggregateWrap(
    private val _id: String,
    private val _path: String,
    val measurementAggregate: HashMap<String, HashMap<String, Any>>
) :
    BaseAggregateWrap() {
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
     * Returns the nested map held by the wrap, not a copy.
     */
    override fun toDataObject(): Any {
        return measurementAggregate
    }

    companion object {
        fun makeWrap(map: HashMap<String, HashMap<String, Any>>): MeasurementAggregateWrap {
            return MeasurementAggregateWrap(
                AGGREGATES.MEASUREMENTS.value,
                AggregateRepository.activeAggregateOf(AGGREGATES.MEASUREMENTS.value), map
            )
        }
    }
}
