/*
 * Moshi models of a meal program. The program holds plain texts with per-language variants in
 * *_locales maps keyed by language code, duration and start settings, calorie bounds, the credited
 * author, and the meals laid out per week and day. ExploreMealScheduleResponse wraps the program
 * as the server returns it, and ExploreMadeBy resolves its own title for the device language.
 */
package com.seltafen.repository.model.explorehome

import com.squareup.moshi.Json
import java.util.Locale

/**
 * A meal program. data is keyed by week ("w1") and then by day ("d1").
 */
data class ExploreMealSchedule(
    @Json(name = "title") val title: String? = null,
    @Json(name = "title_locales") val title_locales: Map<String, String>? = null,
    @Json(name = "description") val description: String? = null,
    @Json(name = "description_locales") val description_locales: Map<String, String>? = null,
    @Json(name = "thumbnail") val thumbnail: String? = null,
    @Json(name = "madeby") val madeby: ExploreMadeBy? = null,
    @Json(name = "duration") val duration: Int? = null,
    @Json(name = "durationType") val durationType: String? = null,
    @Json(name = "duration_text") val duration_text: String? = null,
    @Json(name = "duration_text_locales") val duration_text_locales: Map<String, String>? = null,
    @Json(name = "min_ml_calories") val min_ml_calories: Double? = null,
    @Json(name = "max_ml_calories") val max_ml_calories: Double? = null,
    @Json(name = "fixed_start") val fixed_start: String? = null,
    @Json(name = "min_start") val min_start: String? = null,
    @Json(name = "weekday_start") val weekday_start: Int? = null,
    @Json(name = "weekday_align") val weekday_align: Int? = null,
    @Json(name = "data") val data: Map<String, Map<String, ExploreScheduleMealData>> = emptyMap()
)

/**
 * The program sits under the mealProgram key of the reply.
 */
data class ExploreMealScheduleResponse(@Json(name = "mealProgram") val mealProgram: ExploreMealSchedule)

/**
 * The author credited on a schedule; link opens their page.
 */
data class ExploreMadeBy(
    @Json(name = "title") val title: String? = null,
    @Json(name = "title_locales") val title_locales: Map<String, String>? = null,
    @Json(name = "thumbnail") val thumbnail: String? = null,
    @Json(name = "link") val link: String? = null
) {
    // Looks up the device language code, such as "de", in title_locales. It falls back to title
    // when the map or that entry is missing, so the result is null only when title is null too.
    val titleLocalized: String?
        get() = title_locales?.get(Locale.getDefault().language) ?: title
}
