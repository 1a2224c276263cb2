package com.seltafen.repository.api.repository

import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Records a trainer-owner event in the CRM; header is the Firebase ID token.
 */
interface HubSpotRepository {

    @FormUrlEncoded
    @POST("events")
    fun logEvent(
        @Header("Authorization") header: String,
        @Field("event") eventName: String,
        @Field("value") eventValue: String
    ): Deferred<Response<ResponseBody>>
}
