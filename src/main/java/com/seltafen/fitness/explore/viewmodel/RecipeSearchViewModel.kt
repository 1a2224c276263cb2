/*
 * Paginated recipe search. searchData resets the paging state and bumps a generation counter, then
 * fetchData gets a Firebase ID token and posts a JSON query to the catalog recipe endpoint. On
 * success it appends the page to mResponse and builds list cells. Each fetch captures the
 * generation when it starts and checks it after the request, so results from an older query are
 * dropped. isFetching blocks overlapping page loads, and getSelectedFood looks up a loaded recipe
 * by id.
 */
package com.seltafen.fitness.explore.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.ExploreFavoriteCell
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.extension.toCommaReadableValue
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.api.SearchApi
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.data.FetchCatalogStoreType
import com.seltafen.repository.data.FetchCatalogType
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.FoodType
import com.seltafen.repository.model.search.RecipeSearchData
import com.seltafen.repository.model.search.RecipeSearchResponse
import com.seltafen.repository.model.search.SearchFoodItem
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.squareup.moshi.Moshi
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlin.math.roundToInt

class RecipeSearchViewModel(
        val app: Application,
        val appPreference: AppPreference,
        val searchApi: SearchApi
) : BaseScopeViewModel(app) {

    var mExploreType: String? = null
    /**
     * 0 means the first page, which replaces both lists and shows the loader. Positive values are
     * later pages, and -1 means an empty page came back and no further fetch runs.
     */
    var nextPage: Int = 0
    val loader = MutableLiveData<Event<Boolean>>()
    var mResponse: MutableList<RecipeSearchData>? = mutableListOf()
    var mCellList: MutableList<ExploreFavoriteCell> = mutableListOf()
    val mCellListLive = MutableLiveData<Event<MutableList<ExploreFavoriteCell>>>()
    private var searchQuery: String = ""
    private var isFetching = false
    /**
     * Incremented by every searchData call. A fetch whose captured value no longer matches has its
     * result ignored.
     */
    private var searchGeneration = 0

    fun setExploreData(type: String) {
        mExploreType = type
        // Starts with an empty query.
        searchData("")
    }

    fun searchData(query: String) {
        searchQuery = query
        nextPage = 0
        searchGeneration += 1
        // Cleared even while a fetch is in flight, so the new search can start at once. Example: a
        // query for "a" is running with generation 1 and the user types "ab", so the generation
        // becomes 2. When "a" returns, 1 != 2 and it exits without touching any state.
        isFetching = false
        fetchData()
    }

    /**
     * The default query reuses the last searched text, so calls that load more pages keep the same
     * query.
     */
    fun fetchData(query: String = searchQuery) {
        if (nextPage == -1 || isFetching) return
        isFetching = true
        val generation = searchGeneration

        // The loader is shown only for the first page, not while appending.
        if (nextPage == 0) {
            loader.postValue(Event(true))
        }

        val user = FirebaseAuth.getInstance().currentUser

        // getIdToken(false) does not force a token refresh. The listeners are attached only when a
        // user is signed in.
        user?.getIdToken(false)?.addOnSuccessListener { idTokenData: GetTokenResult ->
            val idToken = idTokenData.token
            if (idToken != null) {
                // Runs in the view model's coroutine scope.
                launch {
                    val jsonObj = JSONObject()
                    jsonObj.put("cid", appPreference.trainerId)
                    jsonObj.put("type", FetchCatalogType.FOODRECIPES.value)
                    jsonObj.put("storeKey", FetchCatalogStoreType.FOODRECIPES.value)
                    jsonObj.put("dtype", JSONArray(arrayListOf("recipe")))
                    jsonObj.put("pg", nextPage)
                    // Requests pages of 15 results, starting at the page index in "pg".
                    jsonObj.put("n", 15)
                    jsonObj.put("q", query)

                    val jsonStr = jsonObj.toString()

                    val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr)
                    val request = searchApi.fetchCatalogRecipe(idToken, body)

                    val deferred: Result<RecipeSearchResponse> = try {
                        val response = request.await()
                        if (response.isSuccessful) {
                            Result.Success(response.body(), response.code())
                        } else {
                            // The error body is read once as UTF-8, then parsed against three
                            // error formats. Any parse that throws yields null.
                            val errorString = response.errorBody()?.source()?.readUtf8()
                            Timber.e(errorString)
                            // Try each known error body format in turn
                            val moshi = Moshi.Builder().build()
                            val defaultMessage: String? = try {
                                moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorString)?.message
                            } catch (e: Exception) {
                                null
                            }
                            val dynamicMessage: String? = try {
                                moshi.adapter(DynamicErrorResponse::class.java).fromJson(errorString)!!
                                        .errors.values.flatten().joinToString(", ")
                            } catch (e: Exception) {
                                null
                            }
                            val jsonApiError: JsonApiErrorResponse? = try {
                                moshi.adapter(JsonApiErrorResponse::class.java).fromJson(errorString)
                            } catch (e: Exception) {
                                null
                            }
                            val errorList = jsonApiError?.errorList
                            // The JSON API format is preferred. Each error maps its source
                            // parameter, or "" if there is none, to its capitalized detail.
                            if (errorList != null) {
                                Result.Failure(RequestException(response.code(), errorList.associate {
                                    (it.source?.parameter ?: "") to it.detail.capitalize()
                                }))
                            } else {
                                // Otherwise there is a single "" key, holding the default message,
                                // then the joined dynamic messages, then an empty string.
                                Result.Failure(RequestException(response.code(),
                                        mapOf("" to (defaultMessage ?: dynamicMessage ?: ""))))
                            }
                        }
                    } catch (e: Exception) {
                        // Common connectivity exceptions are not logged. Every exception still
                        // becomes a Failure.
                        if (!(e is UnknownHostException || e is SocketException || e is SocketTimeoutException
                                        || e is TimeoutException || e is ConnectException)) {
                            Timber.tag("Network Request").e(e)
                        }
                        Result.Failure(e)
                    }

                    if (generation != searchGeneration) return@launch
                    // Cleared only for the current generation, so a stale fetch cannot unblock a
                    // newer one.
                    isFetching = false
                    if (deferred is Result.Success) {
                        loader.postValue(Event(false))
                        // With a null body, nextPage stays the same, so the next call requests the
                        // same page again.
                        deferred.body?.let { res ->

                            if (nextPage == 0) {
                                mResponse?.clear()
                                mResponse?.addAll(res.data)
                            } else {
                                mResponse?.addAll(res.data)
                            }
                            // Must run before nextPage is advanced, because createCells reads
                            // nextPage == 0 to decide whether to clear the cells.
                            createCells(res.data)

                            if (res.data.isEmpty()) {
                                nextPage = -1
                            } else {
                                nextPage += 1
                            }
                        }

                    } else if (deferred is Result.Failure) {
                        // nextPage is left unchanged, so a later call retries the same page.
                        loader.postValue(Event(false))
                    }
                }
            } else {
                endFetch(generation)
            }
        }?.addOnFailureListener { endFetch(generation) }
        // With no user the token listeners are never registered, so the fetch must be ended here.
        if (user == null) endFetch(generation)
    }

    /**
     * Ignores stale generations, so an old callback cannot hide the loader or clear isFetching for
     * a newer search.
     */
    private fun endFetch(generation: Int) {
        if (generation != searchGeneration) return
        isFetching = false
        loader.postValue(Event(false))
    }

    /**
     * Posts the same mutable list instance each time, after appending this page's cells.
     */
    fun createCells(data: List<RecipeSearchData>) {
        if (nextPage == 0) {
            mCellList.clear()
        }


        data.forEach { it ->
            val cal = if (it.recipe.tMacros != null) {
                app.getString(R.string.nutrition_avg_cals_no_goal, (it.recipe.tMacros?.calories?.roundToInt()?.toCommaReadableValue()
                        ?: ""))
            } else ""
            val cell = ExploreFavoriteCell(it.id ?: "", ExploreEntryType.FOOD_RECIPES.value).apply {
                title = it.recipe.title
                subTitle = cal
                imageUrl = it.recipe.thumbnail
            }
            mCellList.add(cell)
        }
        mCellListLive.postValue(Event(mCellList))
    }

    /**
     * Returns the first loaded result whose id matches, or null. Before returning, it sets the
     * matched recipe's id and sourceType in place, so the entry in mResponse is changed as well.
     */
    fun getSelectedFood(exploreId: String): Food? {
        var searchFood: SearchFoodItem? = null

        mResponse?.firstOrNull {
            if (it.id == exploreId) {
                it.recipe.id = it.id
                it.recipe.sourceType = FoodType.RECIPE.value
                true
            } else {
                false
            }
        }?.let {
            searchFood = it.recipe
        }

        return searchFood
    }

}
