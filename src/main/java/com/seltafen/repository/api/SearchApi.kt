/*
 * Declares five authenticated POST calls: food search, trainer food search, food detail, and the
 * recipe and workout catalogs. Each takes a RequestBody built by the caller and returns a Deferred
 * Response to await.
 */
package com.seltafen.repository.api

import com.seltafen.repository.model.search.FoodDetailResponse
import com.seltafen.repository.model.search.FoodSearchResponse
import com.seltafen.repository.model.search.RecipeSearchResponse
import com.seltafen.repository.model.search.WorkoutSearchResponse
import kotlinx.coroutines.Deferred
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * token is the Firebase ID token of the signed-in user.
 */
interface SearchApi {

    @POST("food/search")
    fun queryAsync(@Header("Authorization") token: String, @Body body: RequestBody): Deferred<Response<FoodSearchResponse>>

    /**
     * Uses the same body and response types as queryAsync but goes to the trainer food search
     * endpoint.
     */
    @POST("food/search/trainer")
    fun queryAsyncTrainerFood(@Header("Authorization") token: String, @Body body: RequestBody): Deferred<Response<FoodSearchResponse>>

    @POST("food/detail")
    fun foodDetail(@Header("Authorization") token: String, @Body body: RequestBody): Deferred<Response<FoodDetailResponse>>

    @POST("catalog/recipes")
    fun fetchCatalogRecipe(@Header("Authorization") token: String, @Body body: RequestBody): Deferred<Response<RecipeSearchResponse>>

    /**
     * Recipes and workouts come back as different response types, although both calls take the
     * same kind of raw body.
     */
    @POST("catalog/workouts")
    fun fetchCatalogWorkout(@Header("Authorization") token: String, @Body body: RequestBody): Deferred<Response<WorkoutSearchResponse>>
}
