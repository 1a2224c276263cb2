/*
 * Declares three authenticated POST calls that send a typed JSON body and return a Deferred
 * Response. Two of them schedule a program or a meal plan, and the third fetches catalog items by
 * id.
 */
package com.seltafen.repository.api.repository

import com.seltafen.repository.model.explorehome.ExploreCatalogByIdRequest
import com.seltafen.repository.model.explorehome.ExploreCatalogByIdResponse
import com.seltafen.repository.model.explorehome.ExploreScheduleProgramRequest
import com.seltafen.repository.model.explorehome.ExploreScheduleProgramResponse
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface ScheduleRepository {

    @POST("schedule/program")
    fun scheduleProgram(
        @Header("Authorization") token: String,
        @Body request: ExploreScheduleProgramRequest
    ): Deferred<Response<ExploreScheduleProgramResponse>>

    /**
     * Takes the same request and response types as scheduleProgram. Only the endpoint tells the
     * server that a meal plan is meant.
     */
    @POST("schedule/meal-plan")
    fun scheduleMealPlan(
        @Header("Authorization") token: String,
        @Body request: ExploreScheduleProgramRequest
    ): Deferred<Response<ExploreScheduleProgramResponse>>

    @POST("catalog/by-ids")
    fun getCatalogByIds(
        @Header("Authorization") token: String,
        @Body request: ExploreCatalogByIdRequest
    ): Deferred<Response<ExploreCatalogByIdResponse>>
}
