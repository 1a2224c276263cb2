/*
 * Moshi reply models for account calls: a list of user profiles, and the message replies to
 * delete-account and restore-purchase requests.
 */
package com.seltafen.repository.model.account

import com.squareup.moshi.Json

data class UserProfile(
    @Json(name = "uid") val uid: String? = null,
    @Json(name = "name") val name: String? = null,
    @Json(name = "image_data") val image_data: String? = null
)

data class UserProfilesResponse(@Json(name = "profiles") val profiles: List<UserProfile>? = null)

data class DeleteAccountResponse(@Json(name = "message") val message: String? = null)

data class RestorePurchaseResponse(@Json(name = "message") val message: String? = null)
