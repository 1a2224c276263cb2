/*
 * Declares two GET calls to FoodData Central that return plain Retrofit Calls, which the caller
 * runs with execute or enqueue. Both send the key as the api_key query parameter.
 */
package com.seltafen.repository.api

import com.seltafen.repository.model.fdc.FoodDetails
import com.seltafen.repository.model.fdc.FoodSearchResult
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * USDA FoodData Central.
 */
interface FDCApi {

    @GET("v1/food/{fdcId}")
    fun getAsync(@Path("fdcId") fdcId: String, @Query("api_key") apiKey: String): Call<FoodDetails>

    /**
     * pageNumber and pageSize together select one page of the search results.
     */
    @GET("v1/foods/search")
    fun queryAsync(
        @Query("query") query: String,
        @Query("api_key") apiKey: String,
        @Query("dataType") dataType: String,
        @Query("pageSize") pageSize: Int,
        @Query("pageNumber") pageNumber: Int
    ): Call<FoodSearchResult>
}
