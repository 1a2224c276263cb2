/*
 * Declares the Fitbit Web API calls as Retrofit methods that return Deferred responses.
 * FitBitApiManager awaits each of them and turns it into a Result.
 */
package com.seltafen.repository.fitbit

import com.seltafen.repository.model.fitbit.FitBitActivityLogResponse
import com.seltafen.repository.model.fitbit.FitBitUserActivityResponse
import com.seltafen.repository.model.fitbit.FitBitUserTokenResponse
import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The Fitbit Web API. token is "Bearer <access token>".
 */
interface FitBitApi {

    /**
     * One form-encoded token exchange serves both grants. The code path sends code and
     * redirect_uri, and the refresh path sends refresh_token. Retrofit leaves null fields out of
     * the form.
     */
    @FormUrlEncoded
    @POST("oauth2/token")
    fun getToken(
        @Field("client_id") clientId: String,
        @Field("grant_type") grantType: String,
        @Field("code") code: String?,
        @Field("redirect_uri") redirectUri: String?,
        @Field("refresh_token") refreshToken: String?
    ): Deferred<Response<FitBitUserTokenResponse>>

    /**
     * The Authorization header carries the bearer form, while the form body names the bare token
     * to revoke.
     */
    @FormUrlEncoded
    @POST("oauth2/revoke")
    fun revokeToken(@Header("Authorization") token: String, @Field("token") accessToken: String): Deferred<Response<ResponseBody>>

    /**
     * Daily summary for one date, which is placed into the path as date.json.
     */
    @GET("1/user/{userId}/activities/date/{date}.json")
    fun getActivities(
        @Header("Authorization") token: String,
        @Path("userId") userId: String,
        @Path("date") date: String
    ): Deferred<Response<FitBitUserActivityResponse>>

    /**
     * One page of logged activities after afterDate. By default the page is sorted ascending,
     * starts at offset 0 and holds up to 20 entries.
     */
    @GET("1/user/{userId}/activities/list.json")
    fun getActivityLogs(
        @Header("Authorization") token: String,
        @Path("userId") userId: String,
        @Query("afterDate") afterDate: String,
        @Query("sort") sort: String = "asc",
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = 20
    ): Deferred<Response<FitBitActivityLogResponse>>
}
