/*
 * Wraps a map of GroupPart values keyed by string as a misc record with an id and remote path
 * fixed at construction. The companion factory fills both from the GROUP_PART_OF entry, asking
 * MiscRepository for its active path.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.MISC_COLLECTION
import com.seltafen.repository.core.MiscRepository
import com.seltafen.repository.data.GroupPart
import java.util.HashMap
import org.json.JSONObject

class GroupPartOfWrap(
    private val _id: String,
    private val _path: String,
    val map: HashMap<String, GroupPart>
) : BaseMiscWrap() {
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
     * Returns the held map itself, so changes made through the result are seen by this wrap.
     */
    override fun toDataObject(): Any {
        return map
    }

    companion object {
        fun makeWrap(map: HashMap<String, GroupPart>): GroupPartOfWrap {
            // The !! throws if MiscRepository has no active path for GROUP_PART_OF, so that entry
            // must be registered before this call.
            return GroupPartOfWrap(
                MISC_COLLECTION.GROUP_PART_OF.value,
                MiscRepository.activeMiscOf(MISC_COLLECTION.GROUP_PART_OF.value)!!,
                map
            )
        }
    }
}
