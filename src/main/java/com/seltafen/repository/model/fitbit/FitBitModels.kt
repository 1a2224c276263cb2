/*
 * Moshi models for the Fitbit token, daily activity and activity log replies, plus the refresh
 * request that FitBitApiManager sends as form fields.
 */
package com.seltafen.repository.model.fitbit

import com.squareup.moshi.Json

/**
 * Sent as form fields to the token endpoint; grantType is "refresh_token".
 */
data class FitBitRefreshUserTokenRequest(val grantType: String, val refreshToken: String)

/**
 * Read from both the code exchange and the refresh reply; any field may be missing.
 */
data class FitBitUserTokenResponse(
    @Json(name = "access_token") val accessToken: String? = null,
    @Json(name = "refresh_token") val refreshToken: String? = null,
    @Json(name = "user_id") val userId: String? = null
)

/**
 * summary is null when the reply lacks it.
 */
data class FitBitUserActivityResponse(@Json(name = "summary") val summary: FitBitActivitySummary? = null)

data class FitBitActivitySummary(
    @Json(name = "steps") val steps: Int? = null,
    @Json(name = "caloriesOut") val caloriesOut: Int? = null,
    @Json(name = "caloriesBMR") val caloriesBMR: Int? = null,
    @Json(name = "floors") val floors: Int? = null,
    @Json(name = "distances") val distances: List<FitBitDistance?>? = null
)

/**
 * Distance for one activity kind; items of the enclosing list may themselves be null.
 */
data class FitBitDistance(
    @Json(name = "activity") val activity: String? = null,
    @Json(name = "distance") val distance: Double? = null
)

/**
 * Both the list and each of its items are nullable.
 */
data class FitBitActivityLogResponse(@Json(name = "activities") val activities: List<ActivityLogItem?>? = null)

/**
 * startTime is ISO-8601 and duration is in milliseconds.
 */
data class ActivityLogItem(
    @Json(name = "startTime") val startTime: String? = null,
    @Json(name = "duration") val duration: Long? = null,
    @Json(name = "calories") val calories: Int? = null,
    @Json(name = "averageHeartRate") val averageHeartRate: Int? = null
)
