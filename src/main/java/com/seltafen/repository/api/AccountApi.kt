/*
 * Declares three authenticated account calls. Each is a POST whose body the caller builds as a raw
 * RequestBody, so Retrofit sends it without passing it through Moshi. Each returns a Deferred
 * Response, so an HTTP error status arrives as a Response to check, not as an exception.
 */
package com.seltafen.repository.api

import com.seltafen.repository.model.account.DeleteAccountResponse
import com.seltafen.repository.model.account.RestorePurchaseResponse
import com.seltafen.repository.model.account.UserProfilesResponse
import kotlinx.coroutines.Deferred
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface AccountApi {

    @POST("account/delete")
    fun deleteAccount(@Header("Authorization") token: String, @Body body: RequestBody): Deferred<Response<DeleteAccountResponse>>

    @POST("account/profiles")
    fun getUserProfileByIds(@Header("Authorization") token: String, @Body body: RequestBody): Deferred<Response<UserProfilesResponse>>

    @POST("account/restore-purchase")
    fun getRestorePurchase(@Header("Authorization") token: String, @Body body: RequestBody): Deferred<Response<RestorePurchaseResponse>>
}
