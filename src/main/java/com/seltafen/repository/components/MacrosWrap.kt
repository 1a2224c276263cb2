/*
 * Wraps one Macros value as a misc record with an id and remote path fixed at construction. The
 * companion factory takes both from the BMR entry of MISC_COLLECTION, with the path coming from
 * MiscRepository's active value for it.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.MISC_COLLECTION
import com.seltafen.repository.core.MiscRepository
import com.seltafen.repository.data.Macros
import java.util.HashMap
import org.json.JSONObject

class MacrosWrap(private val _id: String, private val _path: String, val macros: Macros) : BaseMiscWrap() {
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

    override fun toDataObject(): Any {
        return macros
    }

    companion object {
        fun makeWrap(macros: Macros): MacrosWrap {
            // Throws through !! when MiscRepository reports no active path for the BMR entry.
            return MacrosWrap(
                MISC_COLLECTION.BMR.value,
                MiscRepository.activeMiscOf(MISC_COLLECTION.BMR.value)!!,
                macros
            )
        }
    }
}
