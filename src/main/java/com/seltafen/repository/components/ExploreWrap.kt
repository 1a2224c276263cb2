/*
 * Wraps the map of ExploreDataItem values for one explore tab as a BaseAggregateWrap, and returns
 * that map as its data object.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.ExploreRepository
import com.seltafen.repository.data.ExploreDataItem
import com.seltafen.repository.data.ExploreTabType
import org.json.JSONObject

class ExploreWrap(
    private val _id: String,
    private val _path: String,
    val map: HashMap<String, ExploreDataItem>
) : BaseAggregateWrap() {
    override fun getId() = _id
    override fun getRemotePath() = _path

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any?> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return map
    }

    companion object {
        /**
         * The tab type's value is both the id and the key passed to
         * ExploreRepository.getCollectionOf, which supplies the remote path, so a wrap is tied to
         * one tab.
         */
        fun makeWrap(type: ExploreTabType, map: HashMap<String, ExploreDataItem>): ExploreWrap {
            return ExploreWrap(type.value, ExploreRepository.getCollectionOf(type.value), map)
        }
    }
}
