/*
 * Loads the program list for the explore "select program" screen and turns it into display cells
 * plus a header title. enqueueProgramData gets a Firebase ID token and passes it to
 * getProgramSchedules. That method launches a coroutine, calls the repository with the user type
 * and A/B query values, and turns the HTTP response into a Result. On success, createCell builds
 * the cell list and postTitle sets the header. Both outcomes clear the loader and post a DataState
 * event. mIsWelcomeMode is only read when the response arrives, and it decides the title text and
 * the extra quote, title and skip cells.
 */
package com.seltafen.fitness.explore.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.DetailDescriptionCell
import com.seltafen.fitness.explore.cell.DetailTitleCell
import com.seltafen.fitness.explore.cell.ExploreItemCell
import com.seltafen.fitness.explore.cell.ExploreQuoteCell
import com.seltafen.fitness.explore.cell.SkipCell
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.support.model.toFailureDataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.utils.ExploreUtil
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreDataItem
import com.seltafen.repository.data.ExploreDataItemItems
import com.seltafen.repository.data.ExploreGridDirection
import com.seltafen.repository.data.ExploreGridItemType
import com.seltafen.repository.data.UserStateType
import com.seltafen.repository.model.explorehome.ExploreProgramListResponse
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.Moshi
import kotlinx.coroutines.launch
import timber.log.Timber
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeoutException

class HomeExploreSelectProgramViewModel(
    val app: Application,
    val appPreference: AppPreference,
    val exploreRepository: HomeExploreRepository,

    ) : BaseScopeViewModel(app) {

    /**
     * Gets true when a request starts and false on both the success path and the failure path.
     */
    val loader = MutableLiveData<Event<Boolean>>()
    /**
     * Set this before the response is handled, because createCell and postTitle read it at that
     * time.
     */
    var mIsWelcomeMode = false

    private val _exploreResponse : MutableLiveData<Event<DataState<ExploreProgramListResponse>>> by lazy {
        MutableLiveData<Event<DataState<ExploreProgramListResponse>>>()
    }
    /**
     * The lazy delegate returns the same instance as _exploreResponse, so observers of this field
     * get every event posted to the private one.
     */
    val mExploreResponseLive : MutableLiveData<Event<DataState<ExploreProgramListResponse>>> by lazy { _exploreResponse }
    /**
     * Holds the last successful response and is reset to null on failure.
     */
    private var mExploreResponse : ExploreProgramListResponse? = null;

    /**
     * createCell clears this list and then replaces it with a new one, so anyone still holding the
     * old list sees it empty.
     */
    var mCellList: MutableList<Cell> = mutableListOf()
    val mCellListLive = MutableLiveData<Event<List<Cell>>>()

    val mTitleLive = MutableLiveData<String>()


    /**
     * With no signed-in user the token task is null and nothing is requested. If the token task
     * fails, the success listener never runs and the loader is never shown.
     */
    fun enqueueProgramData() {
        val auth = FirebaseAuth.getInstance().currentUser
        val token = auth?.getIdToken(false)
        token?.addOnSuccessListener {
            it.token?.let { auth -> getProgramSchedules(auth) }
        }
    }

    private fun getProgramSchedules(auth: String) {
        launch {
            loader.postValue(Event(true))
            // Falls back to LEAD when there is no current user.
            val userType = UserRepository.getCurrentUser()?.userType() ?: UserStateType.LEAD
            // Both A/B values are null when there is no current user.
            val (abTestCohort, abTestVariant) = UserRepository.getCurrentUser()?.getExploreApiQueries()
                ?: Pair(null, null)
            val deferred = exploreRepository.getScheduleProgramList(
                authorization = auth,
                trainerId = appPreference.trainerId,
                userType = userType.value,
                abTestCohort = abTestCohort,
                abTestVariant = abTestVariant
            )
            // Any exception from await, such as a network error, is caught below and becomes a
            // Result.Failure.
            val response: Result<ExploreProgramListResponse> = try {
                val apiResponse = deferred.await()
                if (apiResponse.isSuccessful) {
                    Result.Success(apiResponse.body(), apiResponse.code())
                } else {
                    // A missing error body gives null, and each parse below then fails or returns
                    // null.
                    val errorString = apiResponse.errorBody()?.source()?.readUtf8()
                    Timber.e(errorString)
                    val moshi = Moshi.Builder().build()
                    // The error body may follow one of several formats, try each of them
                    val defaultMessage = try {
                        moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorString)?.message
                    } catch (e: Exception) {
                        null
                    }
                    val dynamicMessage = try {
                        // The !! throws when fromJson returns null, and the catch turns that into
                        // null. All error strings are joined, for example values ["x","y"] and
                        // ["z"] give "x, y, z".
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
                    val errorList = jsonApiError?.errorList
                    // A JSON:API error list takes precedence. For example, parameter "email" with
                    // detail "is invalid" gives the map entry "email" to "Is invalid". A missing
                    // parameter uses the key "", and with duplicate keys associate keeps the last
                    // one.
                    if (errorList != null) {
                        Result.Failure(
                            RequestException(
                                apiResponse.code(),
                                errorList.associate { (it.source?.parameter ?: "") to it.detail.capitalize() }
                            )
                        )
                    } else {
                        // Falls back to one entry under key "", preferring the default message,
                        // then the dynamic one, then "".
                        Result.Failure(
                            RequestException(
                                apiResponse.code(),
                                mapOf("" to (defaultMessage ?: dynamicMessage ?: ""))
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Connectivity exceptions are expected and not logged; only other exceptions are
                // logged.
                when (e) {
                    is UnknownHostException, is SocketException, is SocketTimeoutException,
                    is TimeoutException, is ConnectException -> {
                    }
                    else -> Timber.tag("Network Request").e(e)
                }
                Result.Failure(e)
            }

            when (response) {
                is Result.Success -> {
                    loader.postValue(Event(false))
                    // If the body is null, the loader is cleared but no DataState is posted and
                    // the cells are left as they were.
                    response.body?.let {
                        createCell(it.data)
                        mExploreResponse = it
                        _exploreResponse.postValue(Event(DataState.Success(it)))
                    }
                }
                is Result.Failure -> {
                    loader.postValue(Event(false))
                    mExploreResponse = null
                    _exploreResponse.postValue(Event(response.toFailureDataState()))
                }
            }
        }
    }

    /**
     * Matches the shared item type against lowercase enum names such as "image_only". A missing or
     * unknown type produces no item cells, but the header and skip cells are still added.
     */
    private fun createCell(data: ExploreDataItem) {
        mCellList.clear()
        val cellList = mutableListOf<Cell>()
        postTitle(data)

        val config = data.common_item_config?.type ?: ""

        data.items?.forEach {
            var cell: ExploreItemCell? = null
            when {
                (config == ExploreGridItemType.TEXT_BELOW_IMAGE.name.lowercase(Locale.ROOT)) -> {
                    cell = getTextBelowImageExploreCell(it, data)
                }
                config == ExploreGridItemType.IMAGE_ONLY.name.lowercase(Locale.ROOT) -> {
                    cell = getImageOnlyExploreCell(it, data)
                }
                (config == ExploreGridItemType.TEXT_OVER_IMAGE.name.lowercase(Locale.ROOT)) -> {
                    cell = getTextOverImageExploreCell(it, data)
                }
            }

            if (cell != null) {
                cellList.add(cell)
            }
        }
        val finalCellList = cellList.toMutableList()

        val subTextLocalized = data.subTextLocalized
        if (!subTextLocalized.isNullOrEmpty()) {
            // The description, title and quote are each inserted at index 0, so the final order is
            // quote, title, description, items, skip.
            finalCellList.add(0, DetailDescriptionCell(subTextLocalized))
        }

        if(mIsWelcomeMode)
            finalCellList.add(0,
                DetailTitleCell(app.getString(R.string.selectYourProgramTitle), true)
            )

        if (mIsWelcomeMode) {
            val quoteLocalized = data.quoteLocalized
            if (!quoteLocalized.isNullOrEmpty()) {
                // The quote gets the trainer's home tint color, or null when there is no trainer.
                finalCellList.add(0, ExploreQuoteCell(quoteLocalized, TrainerRepository.getTrainer()?.getHomeTintColor()))
            }
            // Appended last, after all item cells.
            finalCellList.add(SkipCell(app.getString(R.string.doItLater)))
        }
        mCellList = finalCellList
        // Posts the same list object that mCellList holds.
        mCellListLive.postValue(Event(mCellList))
    }

    private fun postTitle(data: ExploreDataItem) {
        // Set title
        val title = if (mIsWelcomeMode) {
            // Passes the current user's profile name, or "" when it is missing, as the argument
            // for the "hello" text.
            keyToString(app, "hello", R.string.hello, UserRepository.getCurrentUser()?.user?.profile?.name ?: "")
        } else {
            app.getString(R.string.selectYourProgram)
        }
        mTitleLive.postValue(title)
    }

    private fun getTextOverImageExploreCell(
        it: ExploreDataItemItems,
        data: ExploreDataItem
    ): ExploreItemCell {
        // Defaults to a horizontal grid with one column, while the other two builders default to
        // two columns.
        return ExploreUtil.generateExploreTextOverImageCell(
            cellItem = it, dataItem = data, defaultGridDirection = ExploreGridDirection.HORIZONTAL, defaultGridColumn = 1.0f
        )

    }

    private fun getImageOnlyExploreCell(
        it: ExploreDataItemItems,
        data: ExploreDataItem
    ): ExploreItemCell {
        // Defaults to a horizontal grid with two columns.
        return ExploreUtil.generateExploreImageCell(
            cellItem = it, dataItem = data, defaultGridDirection = ExploreGridDirection.HORIZONTAL, defaultGridColumn = 2.0f
        )

    }

    private fun getTextBelowImageExploreCell(
        it: ExploreDataItemItems,
        data: ExploreDataItem
    ): ExploreItemCell {
        // Defaults to a horizontal grid with two columns, the same as image-only cells.
        return ExploreUtil.generateExploreTextBelowImageCell(
            cellItem = it, dataItem = data, defaultGridDirection = ExploreGridDirection.HORIZONTAL, defaultGridColumn = 2.0f
        )
    }
}
