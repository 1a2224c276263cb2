package com.seltafen.repository.api

import com.seltafen.repository.model.misc.CastUrlsResponse
import com.seltafen.repository.model.misc.DownloadVideoRequest
import com.seltafen.repository.model.misc.DownloadVideoResponse
import kotlinx.coroutines.Deferred
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The backend's video links: Vimeo playable files, cast links and download links.
 */
interface FitbuddVimeoApi {

    /**
     * The answer maps "success" to a Boolean and the video id to its playable URL.
     */
    @GET("vimeo/playable")
    fun getVimeoPlayableUrl(
        @Query("project") project: String,
        @Query("cid") trainerId: String,
        @Query("id") id: String,
        @Query("quality") quality: String
    ): Call<Map<String, Any>>

    @POST("vimeo/cast-urls")
    fun getCastUrls(@Header("Authorization") token: String, @Body body: RequestBody): Deferred<Response<CastUrlsResponse>>

    @POST("media/download-urls")
    fun getWorkoutDownloadUrls(
        @Header("Authorization") token: String,
        @Query("cid") trainerId: String,
        @Body request: DownloadVideoRequest
    ): Deferred<Response<DownloadVideoResponse>>
}
