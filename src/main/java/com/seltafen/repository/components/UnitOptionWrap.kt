/*
 * Holds lists of unit options keyed by type and returns them per type; the map is read only by
 * toDataObject and getOptionsFor.
 */
package com.seltafen.repository.components

import com.seltafen.repository.data.config.Option
import java.util.HashMap
import org.json.JSONObject

class UnitOptionWrap(private val _id: String, private val _path: String, private var unitOptions: HashMap<String, List<Option>>) :
    ConfigWrap() {
    override fun getId(): String {
        TODO("Not yet implemented")
    }

    override fun getRemotePath(): String {
        TODO("Not yet implemented")
    }

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any = unitOptions

    /**
     * An unknown type gives an empty list, never null.
     */
    fun getOptionsFor(type: String): List<Option> = unitOptions[type] ?: emptyList()

}
