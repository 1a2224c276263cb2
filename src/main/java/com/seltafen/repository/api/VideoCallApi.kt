/*
 * Declares one authenticated POST that sends a RoomTokenRequest as JSON. It returns a Deferred
 * Response that carries a RoomTokenResponse.
 */
package com.seltafen.repository.api

import com.seltafen.repository.model.livesession.RoomTokenRequest
import com.seltafen.repository.model.livesession.RoomTokenResponse
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface VideoCallApi {

    @POST("videocall/room-token")
    fun getRoomToken(@Header("Authorization") token: String, @Body request: RoomTokenRequest): Deferred<Response<RoomTokenResponse>>
}
