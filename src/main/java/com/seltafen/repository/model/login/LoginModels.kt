package com.seltafen.repository.model.login

import com.squareup.moshi.Json

data class LoginLinkRequest(
    @Json(name = "cid") val trainerId: String,
    @Json(name = "email") val email: String
)

/**
 * statusCode tells the next step: 2001 a sign-in link was mailed, 2002 the account has a password,
 * 2003 the password must be set first, with ftbdcode as the activation code.
 */
class LoginLinkResponse(
    @Json(name = "statusCode") private val statusCode: Int? = null,
    @get:JvmName("message") @Json(name = "message") val message: String = "",
    @Json(name = "ftbdcode") private val ftbdcode: String? = null
) {
    fun getStatusCode() = statusCode
    fun getMessage() = message
    fun getFtbdcode() = ftbdcode
}

data class LoginPasswordRequest(
    @Json(name = "cid") val trainerId: String,
    @Json(name = "email") val email: String,
    @Json(name = "password") val password: String
)

/**
 * token is a Firebase custom token to sign in with.
 */
data class LoginPasswordResponse(
    @Json(name = "token") val token: String = "",
    @Json(name = "isFirstLogin") val isFirstLogin: Boolean = false
)

data class ResetLinkRequest(
    @Json(name = "cid") val trainerId: String,
    @Json(name = "email") val email: String
)

data class ResetLinkResponse(@Json(name = "message") val message: String = "")

data class SetPasswordRequest(
    @Json(name = "ftbdcode") val ftbdcode: String,
    @Json(name = "password") val password: String
)

data class SetPasswordResponse(
    @Json(name = "token") val token: String? = null,
    @Json(name = "isFirstLogin") val isFirstLogin: Boolean = false
)

data class UserInfoResponse(
    @Json(name = "message") val message: String? = null,
    @Json(name = "uid") val uid: String? = null
)
