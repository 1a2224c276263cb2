/*
 * Builds the favourites list for one explore type, either workouts or food recipes, from the
 * favourite ids held in a FavoriteInfoWrap. setExploreData must run first, because
 * onFavoritesObserved only stores the wrap while no type is set. The first observed wrap with ids
 * for that type gets a Firebase ID token, fetches the catalog entries for those ids, keeps the
 * response and turns it into ExploreFavoriteCell items posted through mCellListLive. Later wrap
 * changes rebuild the cells from the kept response without a new request, and toggleBookmark
 * pushes edited favourites back through AppInfoRepository.
 */
package com.seltafen.fitness.explore.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.ExploreFavoriteCell
import com.seltafen.fitness.modules.progress.ProgressUtils
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.support.utils.getMinutes
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.utils.toExploreFood
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.api.repository.ScheduleRepository
import com.seltafen.repository.components.BaseAppInfoWrap
import com.seltafen.repository.components.FavoriteInfoWrap
import com.seltafen.repository.components.deepCopy
import com.seltafen.repository.core.AppInfoRepository
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.data.ConsumptionType
import com.seltafen.repository.data.ExploreDataItemItems
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.data.Food
import com.seltafen.repository.model.explorehome.ExploreCatalogByIdRequest
import com.seltafen.repository.model.explorehome.ExploreCatalogByIdResponse
import com.seltafen.repository.model.explorehome.ExploreRecipe
import com.seltafen.repository.model.explorehome.ExploreWorkout
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.toberemoved.TAGS
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.Moshi
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeoutException
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import timber.log.Timber

class ExploreFavoriteViewModel(
    val app: Application,
    val appPreference: AppPreference,
    val exploreRepository: HomeExploreRepository,
    val scheduleRepository: ScheduleRepository
) : BaseScopeViewModel(app) {

    /**
     * Set to true when a catalog request starts and to false once it finishes, before the cells
     * are posted.
     */
    val loader = MutableLiveData<Event<Boolean>>()

    /**
     * While this is null, observed favourites are stored but no loading or cell building happens.
     */
    var mExploreType: String? = null
    /**
     * Maps an explore type to its list of favourite ids; it starts empty and is replaced by a
     * deepCopy of each observed wrap.
     */
    var mFavoriteInfoWrap: FavoriteInfoWrap = FavoriteInfoWrap.makeWrap(hashMapOf())
    /**
     * An empty list means nothing has been shown yet, so the next observed wrap starts a fetch;
     * failures and empty favourites also leave it empty, so they are retried on the next
     * observation.
     */
    var mCellList: List<ExploreFavoriteCell> = mutableListOf()
    val mCellListLive = MutableLiveData<Event<List<ExploreFavoriteCell>>>()

    /**
     * Holds the last non-null catalog response so cells can be rebuilt and foods looked up without
     * another request.
     */
    private var mCatalogResult: ExploreCatalogByIdResponse? = null


    fun setExploreData(type: String) {
        mExploreType = type
    }


    fun onFavoritesObserved(fav: Resource<BaseAppInfoWrap>?) {
        // Stays true when the resource is null, unsuccessful or not a FavoriteInfoWrap, so in
        // those cases cached cells are still rebuilt.
        var observeRefresh = true
        if (fav?.isSuccessful == true) {
            (fav.data() as? FavoriteInfoWrap)?.let {
                // Compared before the copy replaces the held wrap, so an unchanged wrap skips the
                // rebuild below.
                observeRefresh = it != mFavoriteInfoWrap
                mFavoriteInfoWrap = it.deepCopy()
            }
        }
        if (mExploreType != null) {
            if (mCellList.isEmpty()) {
                checkFavoritesData()
            } else if (observeRefresh) {
                // The rebuild only walks items already in the kept response: an unbookmarked item
                // stays listed with bookmarked false, and a newly added id does not appear until a
                // new fetch.
                mCatalogResult?.let { createCells(it, mExploreType ?: "") }
            }
        }
    }

    private fun checkFavoritesData() {

        // True when the type has no entry or an empty list; for example a wrap of {workouts=[]}
        // posts an empty list without any network call.
        if ((mFavoriteInfoWrap.data[mExploreType]?.isEmpty() != false)) {
            onResponse()
            return
        }
        // With no signed-in user, or a token that is null, nothing is posted and the loader never
        // shows; only the success path is handled.
        FirebaseAuth.getInstance()
            .currentUser?.getIdToken(false)
            ?.addOnSuccessListener {
                it.token?.let { token ->
                    enqueueCatalogById(
                        mExploreType ?: "",
                        token,
                        mFavoriteInfoWrap.data[mExploreType] ?: emptyList()
                    )
                }
            }
    }

    private fun enqueueCatalogById(type: String, idToken: String, idList: List<String>) {
        launch {
            loader.postValue(Event(true))
            // The ids go only into the field that matches the current type, and the other list is
            // sent empty.
            val request = ExploreCatalogByIdRequest(
                trainerId = appPreference.trainerId,
                workouts = if (mExploreType == ExploreEntryType.WORKOUTS.value) idList else emptyList(),
                foodrecipes = if (mExploreType == ExploreEntryType.FOOD_RECIPES.value) idList else emptyList()
            )

            val result: Result<ExploreCatalogByIdResponse> = try {
                val response = scheduleRepository.getCatalogByIds(idToken, request).await()
                if (response.isSuccessful) {
                    // The body can be null here; onResponse then ignores it.
                    Result.Success(response.body(), response.code())
                } else {
                    // If there is no error body, each errorString!! below throws inside its own
                    // try, so all three parses give null and the message becomes "".
                    val errorString = response.errorBody()?.source()?.readUtf8()
                    Timber.e(errorString)
                    val moshi = Moshi.Builder().build()
                    // Three error formats are tried independently on the same text; a parse
                    // failure in one does not affect the others.
                    val defaultMessage = try {
                        moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorString!!)?.message
                    } catch (e: Exception) {
                        null
                    }
                    val dynamicMessage = try {
                        moshi.adapter(DynamicErrorResponse::class.java).fromJson(errorString!!)!!
                            .errors.values.flatten().joinToString(", ")
                    } catch (e: Exception) {
                        null
                    }
                    val jsonApiError = try {
                        moshi.adapter(JsonApiErrorResponse::class.java).fromJson(errorString!!)
                    } catch (e: Exception) {
                        null
                    }
                    val errorList = jsonApiError?.errorList
                    // JSON:API errors win: each becomes parameter to capitalized detail, with ""
                    // for errors without a source, and a later error with the same parameter
                    // replaces an earlier one.
                    if (errorList != null) {
                        Result.Failure(
                            RequestException(
                                response.code(),
                                errorList.associate { (it.source?.parameter ?: "") to it.detail.capitalize() }
                            )
                        )
                    } else {
                        // Otherwise there is a single entry under "", using the default message,
                        // else the dynamic errors joined with ", ", else "".
                        Result.Failure(
                            RequestException(
                                response.code(),
                                mapOf("" to (defaultMessage ?: dynamicMessage ?: ""))
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Connectivity errors are expected and are not logged
                if (!(e is UnknownHostException || e is SocketException || e is SocketTimeoutException ||
                            e is TimeoutException || e is ConnectException)
                ) {
                    Timber.tag("Network Request").e(e)
                }
                // Any exception, including one thrown by await, becomes a Failure whether or not
                // it was logged.
                Result.Failure(e)
            }

            if (result is Result.Success || result is Result.Failure) {
                loader.postValue(Event(false))
            }
            when (result) {
                is Result.Success -> {
                    onResponse(result.body, type)
                }
                is Result.Failure -> {
                    // A failed request shows an empty list rather than keeping stale cells.
                    mCellList = mutableListOf()
                    mCellListLive.postValue(Event(mCellList))
                }
            }
        }

    }

    /**
     * Used when the type has no favourite ids.
     */
    private fun onResponse() {
        mCellList = mutableListOf()
        mCellListLive.postValue(Event(mCellList))
    }

    /**
     * A null body posts nothing, so the previous cell list stays in place while the loader is
     * already hidden.
     */
    private fun onResponse(response: ExploreCatalogByIdResponse?, type: String) {
        response?.let {
            mCatalogResult = it
            createCells(it, type)
        }
    }

    /**
     * A type that is neither workouts nor food recipes builds and posts no cells.
     */
    private fun createCells(exploreCatalogByIdResponse: ExploreCatalogByIdResponse, type: String) {
        if (type == ExploreEntryType.WORKOUTS.value) {
            createWorkoutCell(exploreCatalogByIdResponse.workouts)
        } else if (type == ExploreEntryType.FOOD_RECIPES.value) {
            createRecipeCell(exploreCatalogByIdResponse.foodrecipes)
        }
    }

    private fun createRecipeCell(foodrecipes: List<ExploreRecipe>) {

        val cellList: MutableList<ExploreFavoriteCell> = mutableListOf()
        for (exploreRecipe in foodrecipes) {
            val exploreFood = exploreRecipe.toExploreFood()
            val food: Food = exploreFood
            val serving = food.getServing()
            var foodMetaStr = ""
            val separator = app.resources.getString(R.string.bullet)
            // True only when quantity is above zero and the serving's selected type is SERVING; it
            // gates both the serving text and the bullet.
            val separatorRequired: Boolean =
                !((exploreFood.quantity ?: 0.0) <= 0.0) && food.getServing().selectedType == ConsumptionType.SERVING.value
            if (separatorRequired) {
                foodMetaStr += "${serving.qty?.format(2)} ${serving.label}"
            }
            if ((exploreRecipe.macros?.calories ?: 0.0) > 0.0) {
                if (separatorRequired) {
                    // The bullet goes only between the serving and calorie parts, so a
                    // calories-only subtitle has no leading bullet.
                    foodMetaStr += ("" + " $separator ")
                }
                // Calories are rounded to the nearest whole number, so 320.6 shows as 321.
                val cal = exploreRecipe.macros?.calories?.roundToInt()?.toString() ?: ""
                foodMetaStr += (app.getString(R.string.nutrition_avg_cals_no_goal, cal))
            }
            val cell = ExploreFavoriteCell(
                mId = exploreRecipe._id ?: "",
                mType = ExploreEntryType.FOOD_RECIPES.value
            ).apply {
                this.title = exploreRecipe.title
                this.subTitle = foodMetaStr
                this.imageUrl = exploreRecipe.thumbnail
                this.bookmarkAllowed = true
                this.bookmarked = checkBookmarkState(
                    ExploreEntryType.FOOD_RECIPES.value,
                    exploreRecipe._id ?: ""
                )
            }
            cellList.add(cell)
        }
        mCellList = cellList
        mCellListLive.postValue(Event(mCellList))

    }

    private fun createWorkoutCell(workouts: List<ExploreWorkout>) {

        val cellList: MutableList<ExploreFavoriteCell> = mutableListOf()
        for (exploreWorkout in workouts) {
            getMinutes(exploreWorkout.duration)
            // Only the first target-area tag is looked up; a missing list or an unknown value
            // gives null and no bullet part.
            val targetArea = TagsRepository.getTagWrap(TAGS.TARGETAREAS.value)?.valueOf(
                exploreWorkout.target_area?.getOrNull(0)
            )
            // The result is the time string, a space, then "bullet area" if a target area exists,
            // so a workout with no target area ends with a trailing space.
            val subTitleString =
                ProgressUtils.getTimeString(
                    exploreWorkout.duration ?: 0,
                    true
                ) + " ${if (targetArea != null) app.getString(R.string.bullet) + " $targetArea" else ""}"

            val cell =
                ExploreFavoriteCell(
                    mId = exploreWorkout._id ?: "",
                    mType = ExploreEntryType.WORKOUTS.value
                )
                    .apply {
                        this.title = exploreWorkout.title
                        this.subTitle = subTitleString
                        this.imageUrl = exploreWorkout.thumbnail
                        // Falls back to the workouts type value when the workout has no dtype.
                        this.subType =
                            exploreWorkout.dtype ?: ExploreEntryType.WORKOUTS.value
                        this.bookmarkAllowed = true
                        this.bookmarked = checkBookmarkState(
                            ExploreEntryType.WORKOUTS.value,
                            exploreWorkout._id ?: ""
                        )
                    }
            cellList.add(cell)
        }

        mCellList = cellList
        mCellListLive.postValue(Event(mCellList))
    }

    private fun checkBookmarkState(type: String, id: String): Boolean {
        // False when the type has no list in the held wrap.
        return mFavoriteInfoWrap.data[type]?.contains(id) ?: false
    }

    private fun checkBookmarkEnable(cellItem: ExploreDataItemItems): Boolean {
        val listArray = listOf(
            ExploreEntryType.WORKOUTS.value,
            ExploreEntryType.FOOD_RECIPES.value
        )
        return listArray.contains(cellItem.type.toLowerCase(Locale.getDefault()))
    }

    /**
     * This adds or removes the id in a copy of the held favorites and then pushes the whole wrap to
     * AppInfoRepository. The cells are not rebuilt here; that happens when the observer reports a
     * changed wrap.
     */
    fun toggleBookmark(id: String, type: String) {
        val wrap = mFavoriteInfoWrap.deepCopy()
        if (wrap.data[type] != null) {
            if (wrap.data[type]?.contains(id) == true) {
                (wrap.data[type] as MutableList<String>).remove(id)
            } else {
                (wrap.data[type] as MutableList<String>).add(id)
            }
        } else {
            // A type with no list yet gets a single-item list holding this id.
            wrap.data[type] = listOf(id)
        }
        AppInfoRepository.update(wrap)
    }

    fun getSelectedFood(id: String): Food? {
        // Returns null if no catalog is kept, it has no recipes, or no recipe has this id; the
        // result is a fresh conversion, not the object behind the cell.
        return mCatalogResult?.foodrecipes?.find { it._id == id }?.toExploreFood()
    }

}
