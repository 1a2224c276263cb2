/*
 * Runs a paged workout catalog search and turns the results into list cells that the UI observes.
 * searchData resets paging and bumps a generation counter, then fetchData gets a Firebase ID token
 * and posts a JSON request for one page. It maps the reply or the error into a Result. Only a
 * result whose generation and page still match the current state is applied: success appends cells
 * through createCells and advances nextPage, while an empty page sets nextPage to -1 and stops
 * further fetches. The loader LiveData shows progress for first-page loads and is turned off when
 * a current result or a token failure arrives.
 */
package com.seltafen.fitness.explore.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.ExploreFavoriteCell
import com.seltafen.fitness.modules.progress.ProgressUtils
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.support.utils.getMinutes
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.api.SearchApi
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.data.FetchCatalogStoreType
import com.seltafen.repository.data.FetchCatalogType
import com.seltafen.repository.model.search.WorkoutSearchData
import com.seltafen.repository.model.search.WorkoutSearchResponse
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.toberemoved.TAGS
import com.google.firebase.auth.FirebaseAuth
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

class WorkoutSearchViewModel(
    val app: Application,
    val appPreference: AppPreference,
    val searchApi: SearchApi
) : BaseScopeViewModel(app) {

    val loader = MutableLiveData<Event<Boolean>>()
    /**
     * Accumulates cells across pages and is cleared only when page 0 of a search is built.
     */
    var mCellList: MutableList<ExploreFavoriteCell> = mutableListOf()
    var mExploreType: String? = null

    val mCellListLive = MutableLiveData<Event<List<ExploreFavoriteCell>>>()
    /**
     * 0 means the first page of a search is next, -1 means no more pages, and any other value is
     * the index of the next page to request.
     */
    private var nextPage: Int = 0
    private var searchQuery: String = ""
    /**
     * Incremented on every new search so that replies to earlier queries can be recognized and
     * ignored.
     */
    private var searchGeneration: Int = 0

    fun setExploreData(type: String) {
        mExploreType = type
        searchData("")
    }

    fun searchData(query: String) {
        searchQuery = query
        searchGeneration++
        nextPage = 0
        fetchData()
    }

    /**
     * Calling this again before a reply arrives requests the same page twice, because nextPage
     * only advances when a result is applied; the second reply is then dropped by the page check.
     */
    fun fetchData(query: String = searchQuery) {
        if (nextPage == -1) return
        // Captured before the asynchronous token call, so the check after the reply compares
        // against the state at request time.
        val generation = searchGeneration
        val page = nextPage

        if (nextPage == 0) loader.postValue(Event(true))

        // The request is sent only when a user is signed in and a token is returned;
        // getIdToken(false) may return a cached token.
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener { tokenResult ->
            tokenResult.token?.let { token ->
                launch {
                    val rawBody = JSONObject().apply {
                        put("cid", appPreference.trainerId)
                        put("type", FetchCatalogType.WORKOUTS.value)
                        put("storeKey", FetchCatalogStoreType.WORKOUTS.value)
                        put("pg", page)
                        put("n", 15)
                        put("q", query)
                    }

                    val body = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        rawBody.toString()
                    )
                    val result: Result<WorkoutSearchResponse> = try {
                        val response = searchApi.fetchCatalogWorkout(token, body).await()
                        if (response.isSuccessful) {
                            Result.Success(response.body(), response.code())
                        } else {
                            // Reading the source consumes the error body, so it is read once and
                            // the same string is reused for all three parse attempts.
                            val errorString = response.errorBody()?.source()?.readUtf8()
                            Timber.e(errorString)
                            val moshi = Moshi.Builder().build()
                            // The error body may come in one of three formats; try each of them
                            val defaultMessage = try {
                                moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorString)?.message
                            } catch (e: Exception) {
                                null
                            }
                            val dynamicMessage = try {
                                // The !! turns a null parse into an exception, which the catch
                                // maps to null; messages from every error field are joined with ",
                                // ".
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
                            // A JSON:API error list takes precedence. Each entry is keyed by its
                            // source parameter, or "" if there is none, and associate keeps only
                            // the last detail when two errors share a parameter.
                            val errorList = jsonApiError?.errorList
                            if (errorList != null) {
                                Result.Failure(
                                    RequestException(
                                        response.code(),
                                        errorList.associate { (it.source?.parameter ?: "") to it.detail.capitalize() }
                                    )
                                )
                            } else {
                                // Falls back to a single entry under the "" key, preferring the
                                // default message over the dynamic one and using an empty string
                                // when neither parsed.
                                Result.Failure(
                                    RequestException(
                                        response.code(),
                                        mapOf("" to (defaultMessage ?: dynamicMessage ?: ""))
                                    )
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // Connectivity failures are not logged, other exceptions are; both kinds
                        // become a Failure.
                        when (e) {
                            is UnknownHostException, is SocketException, is SocketTimeoutException,
                            is TimeoutException, is ConnectException -> Unit
                            else -> Timber.tag("Network Request").e(e)
                        }
                        Result.Failure(e)
                    }
                    // A response for an older search, or for a page already handled, is dropped.
                    if (generation != searchGeneration || page != nextPage) return@launch
                    when (result) {
                        is Result.Success -> {
                            loader.postValue(Event(false))
                            result.body?.let {
                                createCells(it.data)
                                // For example, a 15-item reply for page 2 sets nextPage to 3,
                                // while an empty reply sets it to -1. A null body leaves nextPage
                                // unchanged.
                                nextPage = if (it.data.isEmpty()) -1 else nextPage + 1
                            }
                        }
                        is Result.Failure -> loader.postValue(Event(false))
                    }
                }
            }
        }?.addOnFailureListener { loader.postValue(Event(false)) }
    }

    private fun createCells(data: List<WorkoutSearchData>) {
        // This runs before nextPage advances, so 0 here means the first page of the current search
        // and old results must be discarded.
        if (nextPage == 0) {
            mCellList.clear()
        }

        data.forEach {
            val time = getMinutes(it.workout.duration)
            val target_area =
                TagsRepository.getTagWrap(TAGS.TARGETAREAS.value)
                    ?.valueOf(it.workout.target_area?.getOrNull(0))
            val subtitle =
                "${ProgressUtils.getTimeString(
                    it.workout.duration ?: 0,
                    true
                )} ${if (target_area != null) app.getString(R.string.bullet) + " " + target_area else ""}"
            // A missing id becomes an empty string, and subType falls back to the workouts entry
            // type.
            mCellList.add(ExploreFavoriteCell(it.id ?: "", ExploreEntryType.WORKOUTS.value).apply {
                title = it.workout.title
                this.subTitle = subtitle
                imageUrl = it.workout.thumbnail
                this.subType = it.workout.dtype ?: ExploreEntryType.WORKOUTS.value
            })
        }
        // The whole accumulated list is posted, not just the new page.
        mCellListLive.postValue(Event(mCellList))
    }
}
