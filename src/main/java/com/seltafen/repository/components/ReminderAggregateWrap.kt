/*
 * Wraps a raw map of reminder aggregate data as a BaseAggregateWrap; toDataObject returns that
 * same map.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.data.AGGREGATES

import org.json.JSONObject

class ReminderAggregateWrap(
    val _id: String,
    val _path: String,
    val map: HashMap<String, Any>
) : BaseAggregateWrap() {

    override fun getId() = _id

    override fun getRemotePath() = _path

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any = map

    companion object {
        /**
         * The id is the reminders aggregate key, and the path is whatever AggregateRepository
         * reports as the active aggregate for that same key.
         */
        fun makeWrap(map: HashMap<String, Any>): ReminderAggregateWrap = ReminderAggregateWrap(
            AGGREGATES.REMINDERS.value,
            AggregateRepository.activeAggregateOf(AGGREGATES.REMINDERS.value),
            map
        )
    }
}
