package com.seltafen.repository.model.fdc

import com.squareup.moshi.Json

/**
 * One page of a FoodData Central search.
 */
class FoodSearchResult(
    @field:Json(name = "totalHits") val totalHits: Int?,
    @field:Json(name = "currentPage") val currentPage: Int?,
    @field:Json(name = "totalPages") val totalPages: Int?,
    @field:Json(name = "foods") val foods: List<FoodDetails>?
)
