/*
 * Wraps a CheckInAggregates value with an id and a remote path as a BaseAggregateWrap. Unlike the
 * other wraps here, _id and _path are public properties.
 */
package com.seltafen.repository.components

import com.seltafen.repository.data.CheckInAggregates

import java.util.HashMap

import org.json.JSONObject

class CheckInAggregateWrap(
    val _id: String,
    val _path: String,
    val checkInAggregates: CheckInAggregates
) : BaseAggregateWrap() {
    override fun getId() = _id
    override fun getRemotePath() = _path

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        // Returns the wrapped CheckInAggregates instance itself.
        return checkInAggregates
    }
}
