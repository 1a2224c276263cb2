/*
 * Declares the live session booking calls: check availability, book, reschedule and cancel. Each
 * is an authenticated POST with its own typed request and response, serialized as JSON through
 * Moshi. Every call returns a Deferred Response, so callers await it in a coroutine and check
 * isSuccessful before reading the body.
 */
package com.seltafen.repository.api.repository

import com.seltafen.repository.model.videocall.BookVideoCallRequest
import com.seltafen.repository.model.videocall.BookVideoCallResponse
import com.seltafen.repository.model.videocall.CancelVideoCallRequest
import com.seltafen.repository.model.videocall.CancelVideoCallResponse
import com.seltafen.repository.model.videocall.CheckAvailabilityRequest
import com.seltafen.repository.model.videocall.CheckAvailabilityResponse
import com.seltafen.repository.model.videocall.RescheduleVideoCallRequest
import com.seltafen.repository.model.videocall.RescheduleVideoCallResponse
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Live session bookings with the trainer. Dates are ISO-8601 strings.
 */
interface VideoCallRepository {

    /**
     * Awaiting the Deferred throws only on a network or parsing failure. A refused request comes
     * back as a Response with an error status.
     */
    @POST("videocall/availability")
    fun getAvailabilityForDatesAsync(
        @Header("Authorization") token: String,
        @Body request: CheckAvailabilityRequest
    ): Deferred<Response<CheckAvailabilityResponse>>

    @POST("videocall/book")
    fun bookVideoCallSessionAsync(
        @Header("Authorization") token: String,
        @Body request: BookVideoCallRequest
    ): Deferred<Response<BookVideoCallResponse>>

    @POST("videocall/reschedule")
    fun rescheduleBookingAsync(
        @Header("Authorization") token: String,
        @Body request: RescheduleVideoCallRequest
    ): Deferred<Response<RescheduleVideoCallResponse>>

    @POST("videocall/cancel")
    fun cancelBookingAsync(
        @Header("Authorization") token: String,
        @Body request: CancelVideoCallRequest
    ): Deferred<Response<CancelVideoCallResponse>>
}
