/*
 * Runs the Fitbit OAuth flow and the data calls for the signed-in user. First the browser opens
 * the authorize page. The code from the redirect is then traded for tokens through getToken, and
 * the tokens are stored on the user through UserRepository. isAuthorized and revokeUserAccessToken
 * read them back from the current user. Each network call goes through request, which awaits the
 * Deferred and folds success, HTTP errors and thrown exceptions into one Result.
 */
package com.seltafen.repository.fitbit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.model.Result
import com.seltafen.repository.BuildConfig
import com.seltafen.repository.api.ApiClient
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.FitBitInfo
import com.seltafen.repository.model.fitbit.FitBitActivityLogResponse
import com.seltafen.repository.model.fitbit.FitBitRefreshUserTokenRequest
import com.seltafen.repository.model.fitbit.FitBitUserActivityResponse
import com.seltafen.repository.model.fitbit.FitBitUserTokenResponse
import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Deferred
import retrofit2.Response

/**
 * Fitbit connection of the signed-in user. The OAuth code comes back to the app on
 * fitbud://fitbit?code=...; the tokens are kept in the user document (fitbit_info).
 */
object FitBitApiManager {

    /**
     * The same value goes to the authorize page and to the code exchange, and OAuth requires the
     * two to match.
     */
    private const val REDIRECT_URI = "fitbud://fitbit"
    /**
     * Space-separated OAuth scopes requested on the authorize page.
     */
    private const val SCOPE = "activity heartrate"

    /**
     * Created on first use.
     */
    private val api: FitBitApi by lazy { ApiClient.create<FitBitApi>() }

    /**
     * Null when no user is signed in or the user has no Fitbit info.
     */
    private fun fitBitInfo() = UserRepository.getCurrentUser()?.user?.fitBitInfo

    /**
     * Only checks that an access token is stored, not that it is still valid.
     */
    fun isAuthorized(): Boolean = fitBitInfo()?.accessToken != null

    /**
     * null disconnects Fitbit.
     */
    fun saveUserAccessToken(fitBitInfo: FitBitInfo?) {
        // Passing null clears the stored Fitbit info.
        UserRepository.updateFitbitInfo(fitBitInfo)
    }

    fun startAuthorizationFlowInBrowser(activity: Activity) {
        // Appends oauth2/authorize to FITBIT_URL, then adds the code response type, client id,
        // redirect and scope as encoded query parameters.
        val uri = Uri.parse(BuildConfig.FITBIT_URL + "oauth2/authorize").buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", BuildConfig.FITBIT_CLIENT_ID)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("scope", SCOPE)
            .build()
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * Trades the code of the OAuth redirect for the tokens.
     */
    suspend fun getUserAccessToken(code: String): Result<FitBitUserTokenResponse> =
        request(api.getToken(BuildConfig.FITBIT_CLIENT_ID, "authorization_code", code, REDIRECT_URI, null))

    /**
     * The grant type comes from the request. Code and redirect are sent as null, so only
     * refresh_token travels.
     */
    suspend fun refreshUserAccessToken(request: FitBitRefreshUserTokenRequest): Result<FitBitUserTokenResponse> =
        request(api.getToken(BuildConfig.FITBIT_CLIENT_ID, request.grantType, null, null, request.refreshToken))

    suspend fun revokeUserAccessToken(): Result<Any> {
        // With no stored token there is nothing to revoke, so the call counts as success with no
        // body.
        val accessToken = fitBitInfo()?.accessToken ?: return Result.Success(null)
        // The same access token both authorizes the call and names the token to revoke.
        return request(api.revokeToken("Bearer $accessToken", accessToken))
    }

    /**
     * The day's activity summary; date is yyyy-MM-dd.
     */
    suspend fun getUserActivitiesData(token: String, userId: String, date: String): Result<FitBitUserActivityResponse> =
        request(api.getActivities(token, userId, date))

    /**
     * The activities logged after afterDate (yyyy-MM-dd'T'HH:mm:ss).
     */
    suspend fun getActivityLogsFrom(token: String, userId: String, afterDate: String): Result<FitBitActivityLogResponse> =
        request(api.getActivityLogs(token, userId, afterDate))

    /**
     * A Fitbit error answer becomes a RequestException keyed by errorType, e.g. "expired_token".
     */
    private suspend fun <T> request(deferred: Deferred<Response<T>>): Result<T> = try {
        // Anything thrown while awaiting, such as a network failure, is caught by the outer catch.
        val response = deferred.await()
        if (response.isSuccessful) {
            // The body may be null even on success, and the status code is kept alongside it.
            Result.Success(response.body(), response.code())
        } else {
            // Error-body parsing is best effort: any parse failure yields null, which falls back
            // to the HTTP status message below.
            val errors = try {
                response.errorBody()?.string()?.let {
                    // A new Moshi instance is built for each error parse. FitBitErrorResponse is
                    // read through its annotated fields.
                    Moshi.Builder().build().adapter(FitBitErrorResponse::class.java).fromJson(it)
                }?.errors
            } catch (e: Exception) {
                null
            }
            // Each error becomes the pair errorType to message, with missing parts as empty
            // strings, and a later error of the same type replaces an earlier one. For example,
            // errors [{errorType "expired_token", message "Access token expired"}] give
            // mapOf("expired_token" to "Access token expired"). With no parsed errors, the map is
            // the single pair of an empty key and response.message().
            Result.Failure(RequestException(response.code(),
                errors?.associate { (it.errorType ?: "") to (it.message ?: "") } ?: mapOf("" to response.message())))
        }
    } catch (e: Exception) {
        // Returned as Failure rather than rethrown, so callers only inspect the Result.
        Result.Failure(e)
    }

    /**
     * Shape of a Fitbit error body: an errors array of objects, each with errorType and message.
     */
    private class FitBitErrorResponse(@field:Json(name = "errors") val errors: List<FitBitError>?)

    private class FitBitError(
        @field:Json(name = "errorType") val errorType: String?,
        @field:Json(name = "message") val message: String?
    )
}
