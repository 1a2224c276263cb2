/*
 * Moshi request and reply bodies for the explore home, collection details, program lists,
 * scheduling a program, and fetching catalog workouts and recipes by id.
 */
package com.seltafen.repository.model.explorehome

import com.seltafen.repository.data.ExploreDataItem
import com.squareup.moshi.Json

/**
 * Defaults to an empty list when data is absent.
 */
data class ExploreHomeResponse(@Json(name = "data") val data: List<ExploreDataItem> = emptyList())

/**
 * Here data may be absent, unlike in the program list reply, where it is required.
 */
data class ExploreCollectionDetailsResponse(@Json(name = "data") val data: ExploreDataItem? = null)

data class ExploreProgramListResponse(@Json(name = "data") val data: ExploreDataItem)

/**
 * The org property is serialized as cid. Optional fields left null are omitted by Moshi unless
 * nulls are serialized.
 */
data class ExploreScheduleProgramRequest(
    @Json(name = "cid") val org: String,
    @Json(name = "oid") val oid: String,
    @Json(name = "startDate") val startDate: String,
    @Json(name = "type") val type: String? = null,
    @Json(name = "weekDay") val weekDay: Int? = null,
    @Json(name = "isAutoTrialSchedule") val isAutoTrialSchedule: Boolean? = null,
    @Json(name = "dayOffset") val dayOffset: Int? = null
)

/**
 * autotrial is the id of a trial program the server offers to schedule next, if any.
 */
data class ExploreScheduleProgramResponse(
    @Json(name = "message") val message: String? = null,
    @Json(name = "autotrial") val autotrial: String? = null
)

/**
 * Asks for the listed workout and recipe ids of trainer cid; both lists default to empty.
 */
data class ExploreCatalogByIdRequest(
    @Json(name = "cid") val trainerId: String,
    @Json(name = "workouts") val workouts: List<String> = emptyList(),
    @Json(name = "foodrecipes") val foodrecipes: List<String> = emptyList()
)

/**
 * Lists absent from the reply default to empty.
 */
data class ExploreCatalogByIdResponse(
    @Json(name = "workouts") val workouts: List<ExploreWorkout> = emptyList(),
    @Json(name = "foodrecipes") val foodrecipes: List<ExploreRecipe> = emptyList()
)

/**
 * Summary of one workout returned by the catalog lookup; all its fields are nullable.
 */
data class ExploreWorkout(
    @Json(name = "_id") val _id: String? = null,
    @Json(name = "title") val title: String? = null,
    @Json(name = "thumbnail") val thumbnail: String? = null,
    @Json(name = "dtype") val dtype: String? = null,
    @Json(name = "duration") val duration: Int? = null,
    @Json(name = "target_area") val target_area: List<String>? = null
)
