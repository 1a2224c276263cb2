/*
 * Declares one authenticated POST that sends an InterstitialRequest as JSON. It returns a Deferred
 * holding the whole Retrofit Response, so callers can read the status as well as the body.
 */
package com.seltafen.repository.api

import com.seltafen.repository.model.home.InterstitialRequest
import com.seltafen.repository.model.home.InterstitialResponse
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface HomeApi {

    @POST("home/interstitials")
    fun getInterstitials(@Header("Authorization") token: String, @Body request: InterstitialRequest): Deferred<Response<InterstitialResponse>>
}
