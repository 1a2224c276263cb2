/*
 * Pairs a Booking with an id and a remote path so it can be handled as a Wrap. toDataObject
 * returns the booking itself.
 */
package com.seltafen.repository.components

import com.seltafen.repository.data.Booking

import java.util.HashMap

import org.json.JSONObject

class BookingWrap(
    private val _id: String,
    private val _path: String,
    val booking: Booking
) : Wrap {
    override fun getId() = _id
    override fun getRemotePath() = _path

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return booking
    }
}
