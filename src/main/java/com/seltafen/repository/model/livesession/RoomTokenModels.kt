/*
 * Request and reply for the token used to join a live session room.
 */
package com.seltafen.repository.model.livesession

import com.squareup.moshi.Json

/**
 * bookingId is the live session booking to join.
 */
data class RoomTokenRequest(
    @Json(name = "cid") val trainerId: String,
    @Json(name = "bookingId") val bookingId: String
)

/**
 * data defaults to an empty RoomToken, so it is never null; token and roomName inside it can still
 * be null.
 */
data class RoomTokenResponse(
    @Json(name = "success") val success: Boolean = false,
    @Json(name = "message") val message: String? = null,
    @Json(name = "data") val data: RoomToken = RoomToken()
)

data class RoomToken(
    @Json(name = "token") val token: String? = null,
    @Json(name = "roomName") val roomName: String? = null
)
