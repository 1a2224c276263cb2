/*
 * Fetches interstitials from a remote API and decides, from locally stored show counts and times,
 * which of them may be shown. getInterstitials runs the request in a coroutine and posts the
 * outcome to one shared LiveData, which it returns at once and which clear resets to null.
 * updateRules and getEligibleInterstitial read per-id rules through preference: a count of
 * showings and the last show time, with -1 meaning never shown. Only updateRules writes them back.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.repository.components.BaseAggregateWrap
import com.seltafen.repository.model.home.Interstitial
import com.seltafen.repository.model.home.InterstitialRequest
import com.seltafen.repository.model.home.InterstitialResponse
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.Moshi
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import timber.log.Timber

object HomeRepository : BaseRemoteRepository<BaseAggregateWrap>() {

    private val interstitialLiveData = MutableLiveData<Resource<InterstitialResponse>>()

    fun getInterstitials(): LiveData<Resource<InterstitialResponse>> {
        launch {
            val interstitialRequest = InterstitialRequest(preference.trainerId)
            // Uses the cached ID token; with no signed-in user or no token the coroutine ends and
            // nothing is posted.
            val jwtToken =
                FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token
                    ?: return@launch
            val deferredResponse = homeApi.getInterstitials(jwtToken, interstitialRequest)
            val response: Result<InterstitialResponse> = try {
                val apiResponse = deferredResponse.await()
                if (apiResponse.isSuccessful) {
                    Result.Success(apiResponse.body(), apiResponse.code())
                } else {
                    val errorString = apiResponse.errorBody()?.source()?.readUtf8()
                    Timber.e(errorString)
                    val moshi = Moshi.Builder().build()
                    // The error body is tried against three shapes, and each failed parse gives
                    // null. A JSON:API error list wins, e.g. parameter "email" with detail "is
                    // taken" becomes "email" to "Is taken"; otherwise the default message is used,
                    // then the dynamic errors joined with ", ".
                    val defaultMessage = try {
                        moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorString)?.message
                    } catch (e: Exception) {
                        null
                    }
                    val dynamicMessage = try {
                        moshi.adapter(DynamicErrorResponse::class.java).fromJson(errorString)!!
                            .errors.values.flatten().joinToString(", ")
                    } catch (e: Exception) {
                        null
                    }
                    val jsonApiError = try {
                        moshi.adapter(JsonApiErrorResponse::class.java).fromJson(errorString)
                    } catch (e: Exception) {
                        null
                    }
                    if (jsonApiError?.errorList != null) {
                        Result.Failure(
                            RequestException(
                                apiResponse.code(),
                                jsonApiError.errorList.associate {
                                    (it.source?.parameter ?: "") to it.detail.capitalize()
                                })
                        )
                    } else {
                        Result.Failure(
                            RequestException(
                                apiResponse.code(),
                                mapOf("" to (defaultMessage ?: dynamicMessage ?: ""))
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // connectivity failures are expected and not logged
                when (e) {
                    is UnknownHostException, is SocketException, is SocketTimeoutException,
                    is TimeoutException, is ConnectException -> Unit
                    else -> Timber.tag("Network Request").e(e)
                }
                Result.Failure(e)
            }
            // Observers get only the body or a bare Exception; the status code and the
            // RequestException are not passed on.
            if (response is Result.Success) {
                interstitialLiveData.postValue(
                    Resource(response.body)
                )
            } else if (response is Result.Failure) {
                interstitialLiveData.postValue(
                    Resource(Exception())
                )
            }
        }
        return interstitialLiveData
    }

    fun updateRules(interstitial: Interstitial) {
        preference.getInterstitialRules(interstitial.id) { times, second ->
            val rules = interstitial.rules
            var isTimeGap = second == -1L

            if (second > -1) {
                // Elapsed milliseconds must exceed minutes × 60,000, e.g. 30 minutes needs over
                // 1,800,000 ms; with no minutes rule the limit is Int.MAX_VALUE minutes, computed
                // in Long.
                isTimeGap = System.currentTimeMillis() - second > (rules?.minutes
                    ?: Int.MAX_VALUE) * 60L * 1000
            }
            preference.saveInterstitialRules(
                interstitial.id, times + 1,
                System.currentTimeMillis()
            )
            // Elvis binds before >, and times is the count from before this showing was saved.
            // With no rule, only a first showing (times 0) is eligible; with rules.times 3,
            // showings 0 to 2 are.
            interstitial.isEligible = rules?.times ?: 1 > times && isTimeGap

        }
    }

    /**
     * Returns the first item that passes the same count and time-gap test as updateRules, without
     * recording a showing; null if none passes.
     */
    fun getEligibleInterstitial(list: List<Interstitial>): Interstitial? {
        list.forEach { interstitialResponse ->

            var times = -1
            var isTimeGap = false
            // The test below reads what this callback wrote; if it has not run by then, times
            // stays -1 and isTimeGap is false, so the item is skipped.
            preference.getInterstitialRules(interstitialResponse.id) { rTimes, second ->
                times = rTimes
                isTimeGap = second == -1L

                if (second > -1) {
                    isTimeGap = System.currentTimeMillis() - second > (interstitialResponse.rules?.minutes
                        ?: Int.MAX_VALUE) * 60L * 1000
                }
            }

            if (interstitialResponse.rules?.times ?: 1 > times && isTimeGap)
                return interstitialResponse
        }
        return null
    }

    fun clear() {
        interstitialLiveData.postValue(null)
    }
}
