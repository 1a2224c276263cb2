/*
 * Wraps a string-keyed map of Macros as a nutrition aggregate record. The id and remote path are
 * fixed at construction. The factory takes them from the NUTRITION aggregate key and the path
 * AggregateRepository reports as active for it. toDataObject is narrowed to the concrete map type.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.data.AGGREGATES
import com.seltafen.repository.data.Macros
import java.util.HashMap
import org.json.JSONObject

class NutritionAggregateWrap(
    private val _id: String,
    private val _path: String,
    val map: HashMap<String, Macros>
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
     * Returns the held map instance itself.
     */
    override fun toDataObject(): HashMap<String, Macros> {
        return map
    }

    companion object {
        fun makeWrap(map: HashMap<String, Macros>): NutritionAggregateWrap {
            return NutritionAggregateWrap(
                AGGREGATES.NUTRITION.value,
                AggregateRepository.activeAggregateOf(AGGREGATES.NUTRITION.value), map
            )
        }
    }
}
