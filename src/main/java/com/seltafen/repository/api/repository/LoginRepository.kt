/*
 * Declares the sign-in calls: mailing a login link, signing in with a password, mailing a reset
 * link, setting a password, and reading the user's info for a trainer. The first four send only a
 * typed JSON body with no Authorization header. getUserInfoOnLoginAsync is the only call that
 * takes a token.
 */
package com.seltafen.repository.api.repository

import com.seltafen.repository.model.login.LoginLinkRequest
import com.seltafen.repository.model.login.LoginLinkResponse
import com.seltafen.repository.model.login.LoginPasswordRequest
import com.seltafen.repository.model.login.LoginPasswordResponse
import com.seltafen.repository.model.login.ResetLinkRequest
import com.seltafen.repository.model.login.ResetLinkResponse
import com.seltafen.repository.model.login.SetPasswordRequest
import com.seltafen.repository.model.login.SetPasswordResponse
import com.seltafen.repository.model.login.UserInfoResponse
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface LoginRepository {

    @POST("auth/login-link")
    fun mailLoginLinkAsync(@Body request: LoginLinkRequest): Deferred<Response<LoginLinkResponse>>

    /**
     * An HTTP error status still resolves the Deferred with a Response. Awaiting it throws only
     * when the request fails at the network level.
     */
    @POST("auth/login")
    fun loginAsync(@Body request: LoginPasswordRequest): Deferred<Response<LoginPasswordResponse>>

    @POST("auth/reset-link")
    fun mailRestLinkAsync(@Body request: ResetLinkRequest): Deferred<Response<ResetLinkResponse>>

    @POST("auth/set-password")
    fun setPasswordAsync(@Body request: SetPasswordRequest): Deferred<Response<SetPasswordResponse>>

    /**
     * Checks that the signed-in user belongs to the trainer.
     */
    @GET("auth/user-info")
    fun getUserInfoOnLoginAsync(
        @Header("Authorization") token: String,
        @Query("cid") trainerId: String
    ): Deferred<Response<UserInfoResponse>>
}
