/*
 * Wraps a string-keyed map of NutritionTarget values as an aggregate record. The id and path are
 * fixed at construction. The factory reads them from the NUTRITION entry of AGGREGATES_TARGET, not
 * AGGREGATES, and asks AggregateRepository for the active path of that key.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.data.AGGREGATES_TARGET
import com.seltafen.repository.data.NutritionTarget
import java.util.HashMap
import org.json.JSONObject

class NutritionTargetWrap(
    private val _id: String,
    private val _path: String,
    val map: HashMap<String, NutritionTarget>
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
     * The typed return gives callers the map without a cast.
     */
    override fun toDataObject(): HashMap<String, NutritionTarget> {
        return map
    }

    companion object {
        fun makeWrap(map: HashMap<String, NutritionTarget>): NutritionTargetWrap {
            return NutritionTargetWrap(
                AGGREGATES_TARGET.NUTRITION.value,
                AggregateRepository.activeAggregateOf(AGGREGATES_TARGET.NUTRITION.value), map
            )
        }
    }
}
