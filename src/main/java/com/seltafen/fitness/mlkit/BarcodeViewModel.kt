/*
 * Looks up a food item by barcode and publishes the outcome through two LiveData fields.
 * fetchFoods first obtains a Firebase ID token, then in a coroutine posts a JSON body carrying the
 * code to SearchApi, awaits the response and folds success, HTTP errors and thrown exceptions into
 * one Result. That Result then drives the observers: loading is set true before the request and
 * posted false once the token step or the request finishes, and foodItemLiveData receives either
 * the first returned item or a Resource wrapping a message-less exception.
 */
package com.seltafen.fitness.mlkit

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.api.SearchApi
import com.seltafen.repository.model.search.SearchFoodItem
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import timber.log.Timber
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

class BarcodeViewModel(
        val app: Application,
        val searchApi: SearchApi) : BaseScopeViewModel(app) {

    /**
     * Written with postValue, so both the token callback and the coroutine can update it without
     * knowing which thread they run on.
     */
    val loading: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Holds either the matched item or an exception; every failure posts a fresh Exception with no
     * message, so observers learn only that the lookup failed.
     */
    val foodItemLiveData: MutableLiveData<Resource<SearchFoodItem>> = MutableLiveData()

    fun fetchFoods(query: String) {
        // A blank query such as "  " trims to "" and returns before loading is set, so no request
        // is made and no spinner is shown.
        if (query.trim().isEmpty())
            return
        loading.postValue(true)
        // With forceRefresh false, Firebase returns the cached token unless it has expired; the
        // trailing elvis runs only when no user is signed in, because the listener calls return a
        // non-null task.
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener {
            val token = it.token
            token?.let { _token ->
                launch {
                    var jsonBody = JSONObject()
                    // The untrimmed query is sent, producing a body such as {"upc":"0123"}.
                    jsonBody.put("upc",query)
                    val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody.toString())
                    val deferred = searchApi.queryAsync(_token, requestBody)
                    val result = try {
                        val response = deferred.await()
                        if (response.isSuccessful) {
                            Result.Success(response.body(), response.code())
                        } else {
                            // The error body is read once into a string, which is then parsed
                            // against three response shapes in turn.
                            val errorString = response.errorBody()?.source()?.readUtf8()
                            Timber.e(errorString)
                            val moshi = Moshi.Builder().build()
                            //Default Error Response
                            val adapter: JsonAdapter<DefaultErrorResponse> =
                                moshi.adapter(DefaultErrorResponse::class.java)
                            // Each parse is wrapped so that malformed or missing JSON yields null
                            // instead of aborting the coroutine.
                            val errorEntity: DefaultErrorResponse? = try {
                                adapter.fromJson(errorString)
                            } catch (e: Exception) {
                                null
                            }
                            //Dynamic Error Response
                            val dynamicAdapter: JsonAdapter<DynamicErrorResponse> =
                                moshi.adapter(DynamicErrorResponse::class.java)
                            val dynamicErrorEntity: DynamicErrorResponse? = try {
                                dynamicAdapter.fromJson(errorString)
                            } catch (e: Exception) {
                                null
                            }
                            // All message lists in the errors map are merged, so
                            // {"upc":["invalid","too short"]} becomes "invalid, too short".
                            val dynamicError: String? =
                                dynamicErrorEntity?.errors?.values?.flatten()?.joinToString(", ")

                            //JsonApi Error Response
                            val jsonApiAdapter: JsonAdapter<JsonApiErrorResponse> =
                                moshi.adapter(JsonApiErrorResponse::class.java)
                            val errorResponse: JsonApiErrorResponse? = try {
                                jsonApiAdapter.fromJson(errorString)
                            } catch (e: Exception) {
                                null
                            }

                            // A JSON:API error list wins and maps each parameter to its
                            // capitalized detail, keeping the last detail for a repeated
                            // parameter; otherwise a single "" key carries the default message,
                            // then the dynamic one, then "".
                            if (errorResponse?.errorList != null) {
                                Result.Failure(
                                    RequestException(
                                        response.code(),
                                        errorResponse.errorList!!.map { e ->
                                            e.source?.parameter.orEmpty() to e.detail.capitalize()
                                        }.toMap()
                                    )
                                )
                            } else Result.Failure(
                                RequestException(
                                    response.code(),
                                    mapOf("" to (errorEntity?.message ?: dynamicError ?: ""))
                                )
                            )


                        }
                    } catch (e: Exception) {
                        // Connectivity problems are expected and not logged
                        if (!(e is UnknownHostException || e is SocketException || e is SocketTimeoutException
                                    || e is TimeoutException || e is ConnectException)) {
                            Timber.tag("Network Request").e(e)
                        }
                        // Every exception becomes a Failure, so the code below always runs and
                        // resets loading.
                        Result.Failure(e)
                    }

                    if (result is Result.Success) {
                        loading.postValue(false)
                        // When the body is null, only loading is reset and foodItemLiveData keeps
                        // its previous value.
                        result.body?.let { body ->
                            body.foodItems.getOrNull(0)?.let {
                                // postValue returns Unit, so the elvis below runs only when
                                // foodItems is empty.
                                foodItemLiveData.postValue(Resource(it))
                            }?: foodItemLiveData.postValue(Resource(java.lang.Exception()))
                        }
                    } else if (result is Result.Failure) {
                        loading.postValue(false)
                        // The parsed error details are not passed on; observers receive only a
                        // plain exception.
                        foodItemLiveData.postValue(Resource(java.lang.Exception()))
                    }
                }
            } ?: loading.postValue(false)

        }?.addOnFailureListener { loading.postValue(false) } ?: loading.postValue(false)
    }

}
