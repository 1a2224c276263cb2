/*
 * Moshi model of a workout program, shaped like the meal program. It holds plain texts with
 * language-keyed *_locales variants, duration and start settings, the min_wo_* and max_wo_*
 * bounds, and the workouts laid out by week key and then day key. ExploreScheduleResponse wraps
 * the program as it arrives.
 */
package com.seltafen.repository.model.explorehome

import com.squareup.moshi.Json

/**
 * A workout program. data is keyed by week ("w1") and then by day ("d1").
 */
data class ExploreSchedule(
    @Json(name = "title") val title: String? = null,
    @Json(name = "title_locales") val title_locales: Map<String, String>? = null,
    @Json(name = "description") val description: String? = null,
    @Json(name = "description_locales") val description_locales: Map<String, String>? = null,
    @Json(name = "thumbnail") val thumbnail: String? = null,
    @Json(name = "duration") val duration: Int? = null,
    @Json(name = "durationType") val durationType: String? = null,
    @Json(name = "duration_text") val duration_text: String? = null,
    @Json(name = "duration_text_locales") val duration_text_locales: Map<String, String>? = null,
    @Json(name = "min_wo_week") val min_wo_week: Int? = null,
    @Json(name = "max_wo_week") val max_wo_week: Int? = null,
    @Json(name = "min_wo_duration") val min_wo_duration: Int? = null,
    @Json(name = "max_wo_duration") val max_wo_duration: Int? = null,
    @Json(name = "fixed_start") val fixed_start: String? = null,
    @Json(name = "min_start") val min_start: String? = null,
    @Json(name = "weekday_start") val weekday_start: Int? = null,
    @Json(name = "weekday_align") val weekday_align: Int? = null,
    @Json(name = "data") val data: Map<String, Map<String, ExploreScheduleWorkoutData>> = emptyMap()
)

/**
 * The program sits under the program key of the reply, and fields missing from the JSON keep their
 * defaults.
 */
data class ExploreScheduleResponse(@Json(name = "program") val program: ExploreSchedule)
