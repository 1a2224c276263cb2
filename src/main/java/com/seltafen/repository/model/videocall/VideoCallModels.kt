/*
 * Request and response bodies for booking, rescheduling and cancelling a video call with a
 * trainer, and for checking free slots. Moshi maps them to JSON through the @Json names. Response
 * fields have defaults, so a body that lacks a key still parses. DayAvailability turns its start
 * and end strings into Calendar values each time they are read.
 */
package com.seltafen.repository.model.videocall

import com.squareup.moshi.Json
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

data class BookVideoCallRequest(
    @Json(name = "cid") val trainerID: String,
    @Json(name = "eventDate") val eventDate: String
)

/**
 * A body without these keys reads as success false with status_code 200, so the code alone does
 * not show success.
 */
data class BookVideoCallResponse(
    @Json(name = "message") val message: String = "",
    @Json(name = "success") val success: Boolean = false,
    @Json(name = "status_code") val status_code: Int = 200
)

data class RescheduleVideoCallRequest(
    @Json(name = "cid") val trainerId: String,
    @Json(name = "eventId") val eventId: String,
    @Json(name = "eventDate") val eventDate: String,
    @Json(name = "onRescheduledDate") val onRescheduledDate: String
)

data class RescheduleVideoCallResponse(
    @Json(name = "message") val message: String = "",
    @Json(name = "success") val success: Boolean = false
)

data class CancelVideoCallRequest(
    @Json(name = "cid") val trainerId: String,
    @Json(name = "eventId") val eventId: String,
    @Json(name = "eventDate") val eventDate: String
)

data class CancelVideoCallResponse(
    @Json(name = "message") val message: String = "",
    @Json(name = "success") val success: Boolean = false
)

/**
 * eventId names a booking being rescheduled, whose own slot then counts as free.
 */
data class CheckAvailabilityRequest(
    @Json(name = "cid") val trainerId: String,
    @Json(name = "startDate") val startDate: String,
    @Json(name = "endDate") val endDate: String,
    @Json(name = "eventId") val eventId: String? = null
)

data class CheckAvailabilityResponse(
    @Json(name = "success") val success: Boolean = false,
    @Json(name = "data") val data: List<DayAvailability> = emptyList()
)

/**
 * One slot. start and end are ISO-8601 date-times with an offset, e.g. 2024-05-06T09:30:00+05:30.
 */
data class DayAvailability(
    @Json(name = "start") val start: String = "",
    @Json(name = "end") val end: String = "",
    @Json(name = "slot_duration") val slot_duration: Int = 0,
    @Json(name = "status") val status: String = ""
) {
    // Each read parses start again and returns a new Calendar for the same instant, so changing
    // that Calendar leaves the slot as it was.
    val availabilityDateCal: Calendar
        get() = toCalendar(start)

    val availabilityEndDateCal: Calendar
        get() = toCalendar(end)

    private fun toCalendar(iso: String): Calendar = Calendar.getInstance().apply {
        // The XXX pattern accepts offsets such as +05:30 or Z, so a start ending in
        // T09:30:00+05:30 is 04:00 UTC. An empty string, or one without an offset, makes parse
        // throw ParseException.
        time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(iso)!!
    }
}
