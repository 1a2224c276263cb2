package com.seltafen.repository.model.search

import com.seltafen.repository.model.explorehome.ExploreWorkout
import com.squareup.moshi.Json

/**
 * One page of food search results. next is the server's cursor for the following page, sent back
 * as is; it is null on the last page.
 */
class FoodSearchResponse(
    @get:JvmName("foodItems") @Json(name = "foodItems") val foodItems: List<SearchFoodItem> = emptyList(),
    @Json(name = "next") private val next: Map<String, Any>? = null
) {
    fun getFoodItems() = foodItems
    fun getNext() = next
}

class FoodDetailResponse(@Json(name = "foodItem") private val foodItem: SearchFoodItem? = null) {
    fun getFoodItem() = foodItem
}

data class RecipeSearchResponse(@Json(name = "data") val data: List<RecipeSearchData> = emptyList())

data class RecipeSearchData(
    @Json(name = "id") val id: String? = null,
    @Json(name = "recipe") val recipe: SearchFoodItem
)

data class WorkoutSearchResponse(@Json(name = "data") val data: List<WorkoutSearchData> = emptyList())

data class WorkoutSearchData(
    @Json(name = "id") val id: String? = null,
    @Json(name = "workout") val workout: ExploreWorkout = ExploreWorkout()
)
