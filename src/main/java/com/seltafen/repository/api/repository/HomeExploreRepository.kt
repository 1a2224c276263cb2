/*
 * Declares the GET calls behind the explore screens. All are authenticated with the Authorization
 * header and return Deferred Responses. The home and program list calls send the trainer id as the
 * cid query parameter. The collection, schedule, meal schedule and meal plan calls put it in the
 * path before the item id. Every call ends with the same three query parameters: userType, packId
 * and packType.
 */
package com.seltafen.repository.api.repository

import com.seltafen.repository.model.explorehome.ExploreCollectionDetailsResponse
import com.seltafen.repository.model.explorehome.ExploreHomeResponse
import com.seltafen.repository.model.explorehome.ExploreMealPlanResponse
import com.seltafen.repository.model.explorehome.ExploreMealScheduleResponse
import com.seltafen.repository.model.explorehome.ExploreProgramListResponse
import com.seltafen.repository.model.explorehome.ExploreScheduleResponse
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Explore content of a trainer. userType and the user's pack (packId, with packType 0 for a
 * purchase and 1 for an assignment) pick what the user may see. Retrofit takes no @Path after a
 * @Query, so where the callers pass the trainer id before a path value it is a path segment too.
 */
interface HomeExploreRepository {

    /**
     * Retrofit leaves out a query parameter whose value is null. A null packId or isCustom
     * therefore sends no packId or packType at all.
     */
    @GET("explore/home")
    fun getExplorePageData(
        @Header("Authorization") token: String,
        @Query("cid") trainerId: String,
        @Query("category") category: String,
        @Query("userType") userType: String,
        @Query("packId") packId: String?,
        @Query("packType") isCustom: Int?
    ): Deferred<Response<ExploreHomeResponse>>

    /**
     * Path values are URL-encoded, so an id that contains a slash stays one segment. For example,
     * trainer t1, category c2 and collection x9 give explore/t1/c2/collections/x9.
     */
    @GET("explore/{cid}/{category}/collections/{collectionId}")
    fun getExploreCollectionDetails(
        @Header("Authorization") token: String,
        @Path("cid") trainerId: String,
        @Path("category") category: String,
        @Path("collectionId") collectionId: String,
        @Query("userType") userType: String,
        @Query("packId") packId: String?,
        @Query("packType") isCustom: Int?
    ): Deferred<Response<ExploreCollectionDetailsResponse>>

    /**
     * For trainer t1 and schedule s5, the request goes to explore/t1/schedules/s5 with the three
     * pack query parameters.
     */
    @GET("explore/{cid}/schedules/{id}")
    fun getScheduleDetails(
        @Header("Authorization") token: String,
        @Path("cid") trainerId: String,
        @Path("id") id: String,
        @Query("userType") userType: String,
        @Query("packId") packId: String?,
        @Query("packType") isCustom: Int?
    ): Deferred<Response<ExploreScheduleResponse>>

    @GET("explore/{cid}/meal-schedules/{id}")
    fun getMealScheduleDetails(
        @Header("Authorization") token: String,
        @Path("cid") trainerId: String,
        @Path("id") id: String,
        @Query("userType") userType: String,
        @Query("packId") packId: String?,
        @Query("packType") isCustom: Int?
    ): Deferred<Response<ExploreMealScheduleResponse>>

    @GET("explore/{cid}/meal-plans/{id}")
    fun getMealPlanDetails(
        @Header("Authorization") token: String,
        @Path("cid") trainerId: String,
        @Path("id") id: String,
        @Query("userType") userType: String,
        @Query("packId") packId: String?,
        @Query("packType") isCustom: Int?
    ): Deferred<Response<ExploreMealPlanResponse>>

    /**
     * Here the values sent as packId and packType come in as abTestCohort and abTestVariant. Only
     * the parameter names differ; the query keys are the same as in the other calls.
     */
    @GET("explore/programs")
    fun getScheduleProgramList(
        @Header("Authorization") authorization: String,
        @Query("cid") trainerId: String,
        @Query("userType") userType: String,
        @Query("packId") abTestCohort: String?,
        @Query("packType") abTestVariant: Int?
    ): Deferred<Response<ExploreProgramListResponse>>
}
