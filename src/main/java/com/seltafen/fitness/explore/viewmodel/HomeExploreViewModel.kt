/*
 * Builds the explore screen for one tab. It fetches the tab's page data from the explore
 * repository with a Firebase ID token, turns each response section into display cells, and posts
 * them as Event-wrapped LiveData. Favorites, user changes and BMR macros decide when to fetch
 * again and when only to rebuild the cells. On the nutrition tab the BMR macros can add a summary
 * or calculate cell at the top. The last successful response is kept so food, alternative and
 * workout lookups can run without the network, so setExploreType must run first because its key
 * selects the tab and drives every load.
 */
package com.seltafen.fitness.explore.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.seltafen.fitness.explore.cell.ExploreCell
import com.seltafen.fitness.explore.cell.ExploreItemCell
import com.seltafen.fitness.explore.cell.ExploreItemGridCell
import com.seltafen.fitness.explore.cell.ExploreItemSpaceCell
import com.seltafen.fitness.modules.home.cell.homeActivity.CalculateNutritionCell
import com.seltafen.fitness.modules.home.cell.homeActivity.NutritionCell
import com.seltafen.fitness.modules.home.cell.homeActivity.WorkoutCell
import com.seltafen.fitness.modules.home.cell.homeActivity.toWorkoutModel
import com.seltafen.fitness.modules.home.model.NutritionModel
import com.seltafen.fitness.nutrition.vms.BaseDayWiseViewModel
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.support.model.toFailureDataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.utils.ExploreUtil
import com.seltafen.fitness.utils.toExploreFood
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.components.BaseAppInfoWrap
import com.seltafen.repository.components.BaseMiscWrap
import com.seltafen.repository.components.DayWiseWrap
import com.seltafen.repository.components.FavoriteInfoWrap
import com.seltafen.repository.components.deepCopy
import com.seltafen.repository.components.MacrosWrap
import com.seltafen.repository.core.AppInfoRepository
import com.seltafen.repository.core.DayWiseRepository
import com.seltafen.repository.core.MiscRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.core.VimeoRepository
import com.seltafen.repository.data.ExploreConfig
import com.seltafen.repository.data.ExploreDataItem
import com.seltafen.repository.data.ExploreDataItemItems
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.data.ExploreGridItemType
import com.seltafen.repository.data.ExploreItemType
import com.seltafen.repository.data.ExploreSetting
import com.seltafen.repository.data.ExploreTabType
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.HomeCardViewType
import com.seltafen.repository.data.Macros
import com.seltafen.repository.data.Meals
import com.seltafen.repository.data.UserStateType
import com.seltafen.repository.data.WoMainButtonType
import com.seltafen.repository.data.getColumns
import com.seltafen.repository.data.getDirectionType
import com.seltafen.repository.data.vimeo.VimeoConfig
import com.seltafen.repository.model.explorehome.ExploreHomeResponse
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.squareup.moshi.Moshi
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The tab-dependent logic reads mExploreType, so every load path does nothing until setExploreType
 * has been called.
 */
class HomeExploreViewModel(
    val app: Application,
    val appPreference: AppPreference,
    val exploreRepository: HomeExploreRepository
) : BaseDayWiseViewModel(app) {
    /**
     * Shows or hides the progress indicator. True is posted when a fetch or Vimeo lookup starts,
     * and false once it ends, whether it succeeded or failed.
     */
    val loader = MutableLiveData<Event<Boolean>>()

    /**
     * Set only from the BMR observer. While it is null, createCells may show the calculate prompt
     * instead of a nutrition summary.
     */
    var macros: Macros? = null
    var mExploreType: ExploreConfig? = null
    /**
     * Also takes the user-state snapshot that onUserUpdated later compares against.
     */
    fun setExploreType(type: ExploreConfig) {
        mExploreType = type
        setInitialUserState()
    }

    /**
     * Snapshots of the current user's explore lock, purchase flag and settings, written by
     * setInitialUserState and onUserUpdated.
     */
    private var mCurrentLockStatus: Boolean? = null
    private var mCurrentPurchaseStatus: Boolean? = null
    private var mExploreSetting: ExploreSetting? = null

    /**
     * Last successful response, or null after a failed fetch. The lookup methods below read it,
     * and enqueueDataFor rebuilds cells from it instead of refetching.
     */
    private var mExploreResponse: ExploreHomeResponse? = null
    /**
     * Whether this list is empty decides what enqueueDataFor does: empty triggers a network fetch,
     * non-empty only rebuilds from the cached response. Callers clear it to force a fetch.
     */
    private val mExploreCellList: MutableList<Cell> = mutableListOf()
    val mExploreCellListLive = MutableLiveData<Event<List<Cell>>>()

    private val _exploreResponse by lazy { MutableLiveData<Event<DataState<ExploreHomeResponse>>>() }
    val mExploreResponseLive by lazy { _exploreResponse }
    /**
     * Starts true so the first favorites observation loads data even if nothing changed. It is
     * reset to false once it has been used.
     */
    var requireSoftRefresh = true

    /**
     * Stores the day, then switches to that day's nutrition. A failed or empty result keeps the
     * earlier selectedDayWise, but the local copy is still set up and tagged with the category.
     * The same dayWiseLiveData instance is returned for every emission.
     */
    fun dayWise(selectedDay: String, category: String): LiveData<DayWiseWrap> {
        this.selectedDay = selectedDay
        return Transformations.switchMap(DayWiseRepository.getNutritionByDay(selectedDay)) {
            if (it.isSuccessful && it != null) {
                (it.data() as DayWiseWrap?)?.let { dayWise ->
                    selectedDayWise = dayWise
                }
            }
            initDayWiseLocalCopy()
            localCopy()?.activeCategoryType = category
            dayWiseLiveData.postValue(selectedDayWise)
            return@switchMap dayWiseLiveData
        }

    }

    val dayWiseLiveData = MutableLiveData<DayWiseWrap>()
    /**
     * With an empty cell list this needs a signed-in Firebase user and a non-null token. Otherwise
     * nothing is fetched and the loader is never shown.
     */
    fun enqueueDataFor(type: String) {
        if (mExploreCellList.isEmpty()) {
            val currentUser = FirebaseAuth.getInstance().currentUser
            if (currentUser != null) {
                // With forceRefresh false, Firebase returns the cached ID token unless it has
                // expired.
                val idToken = currentUser.getIdToken(/* forceRefresh = */ false)
                // Only success is handled, so a failed token task posts no state at all.
                idToken?.addOnSuccessListener { token: GetTokenResult ->
                    val accessToken: String? = token.token
                    if (accessToken != null) {
                        enqueueExploreFor(
                            type,
                            accessToken,
                            UserRepository.getCurrentUser()?.userType() ?: UserStateType.LEAD
                        )
                    }
                }
            }
        } else {
            // If no response is cached, nothing is posted here.
            mExploreResponse?.data?.let {
                createCells(it)
            }
        }
    }

    /**
     * Pack id and custom flag come from the current user and are both null when there is none. The
     * coroutine turns the awaited HTTP response into a Result and then posts loader, cells and
     * response state.
     */
    private fun enqueueExploreFor(type: String, token: String, userType: UserStateType) {
        val (packId, isCustom) = UserRepository.getCurrentUser()?.getExploreApiQueries()
            ?: Pair(null, null)
        launch {
            loader.postValue(Event(true))
            val explorePageData = exploreRepository.getExplorePageData(
                token = token,
                trainerId = appPreference.trainerId,
                category = type,
                userType = userType.value,
                packId,
                isCustom
            )
            // Any exception from awaiting or handling the response is caught below and becomes
            // Result.Failure, so the coroutine does not throw for request failures.
            val result: Result<ExploreHomeResponse> = try {
                val response = explorePageData.await()
                if (response.isSuccessful) {
                    Result.Success(response.body(), response.code())
                } else {
                    // The error body is read once into a string, because its source can only be
                    // consumed once. The same string is then parsed against three error formats.
                    val errorJson = response.errorBody()?.source()?.readUtf8()
                    Timber.e(errorJson)
                    val moshi = Moshi.Builder().build()
                    val defaultMessage = try {
                        moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorJson)?.message
                    } catch (e: Exception) {
                        null
                    }
                    val dynamicMessage = try {
                        // A null parse result makes !! throw, which the catch turns into null.
                        // Every section's messages are joined, so errors a:[x,y] and b:[z] give
                        // "x, y, z".
                        moshi.adapter(DynamicErrorResponse::class.java).fromJson(errorJson)!!
                            .errors.values.flatten().joinToString(", ")
                    } catch (e: Exception) {
                        null
                    }
                    val jsonApiError = try {
                        moshi.adapter(JsonApiErrorResponse::class.java).fromJson(errorJson)
                    } catch (e: Exception) {
                        null
                    }
                    // The JSON:API format wins when it has an error list. Otherwise one entry
                    // under the empty key holds the default message, then the dynamic message,
                    // then an empty string.
                    if (jsonApiError?.errorList != null) {
                        Result.Failure(
                            RequestException(
                                response.code(),
                                jsonApiError.errorList.associate { error ->
                                    (error.source?.parameter ?: "") to error.detail.capitalize()
                                }
                            )
                        )
                    } else {
                        Result.Failure(
                            RequestException(
                                response.code(),
                                mapOf("" to (defaultMessage ?: dynamicMessage ?: ""))
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // connectivity problems are expected and not logged
                if (!(e is UnknownHostException || e is SocketException || e is SocketTimeoutException
                            || e is TimeoutException || e is ConnectException)
                ) {
                    // Only errors other than the listed connectivity exceptions are logged.
                    Timber.tag("Network Request").e(e)
                }
                Result.Failure(e)
            }
            // A success with a null body hides the loader but posts nothing and leaves the
            // previous cached response in place.
            if (result is Result.Success) {
                loader.postValue(Event(false))
                result.body?.let { response ->
                    response.data.forEach { dataItem ->
                        dataItem.items?.forEach { exploreItem ->
                            exploreItem.updateThumbnail(mExploreType?.key == ExploreTabType.NUTRITION.value)
                            exploreItem.alternatives?.forEach {
                                it.updateThumbnail(mExploreType?.key == ExploreTabType.NUTRITION.value)
                            }
                        }
                    }
                    createCells(response.data)
                    mExploreResponse = response
                    // The cache is set before the response is posted, so observers that call the
                    // lookup methods see this response.
                    _exploreResponse.postValue(Event(DataState.Success(response)))
                }
            } else if (result is Result.Failure) {
                loader.postValue(Event(false))
                // After a failure the lookup methods return null, false or an empty list until a
                // later fetch succeeds.
                mExploreResponse = null
                _exploreResponse.postValue(Event(result.toFailureDataState()))
            }
        }
    }

    /**
     * Rebuilds the whole list: an optional header first, then one cell per recognised section in
     * response order.
     */
    private fun createCells(data: List<ExploreDataItem>) {
        mExploreCellList.clear()
        // The header logic runs only on the nutrition tab with target calories enabled (see
        // isTargetCaloriesEnabled).
        if (isTargetCaloriesEnabled()) {
            // A summary is shown only when macros exist and the user flag is exactly false. With
            // macros present and the flag true or unknown, no header is added.
            if (macros != null && UserRepository.getCurrentUser()?.showCalculatedCaloriesExplore() == false) {
                val macrosExploreItem = Macros()
                // Missing macro values become 0.0 in the copy shown in the summary.
                macrosExploreItem.calories = macros?.calories ?: 0.0
                macrosExploreItem.carbs = macros?.carbs ?: 0.0
                macrosExploreItem.fat = macros?.fat ?: 0.0
                macrosExploreItem.protein = macros?.protein ?: 0.0
                val meals = Meals(macros = macrosExploreItem)
                val data = NutritionModel("", meals)
                mExploreCellList.add(0, NutritionCell(data, false, 0))
            } else if (macros == null) {
                var showCalc = true
                val userWrap = UserRepository.getCurrentUser()?.user
                if (userWrap != null && userWrap.isOnboardingComplete) {
                    showCalc = false
                }
                if(showCalc) {
                    mExploreCellList.add(0, CalculateNutritionCell())
                }
            }
        }

        data.forEach {
            // Section types are matched case-insensitively against the enum names, so "Grid" and
            // "GRID" both become grid cells. Types that match no branch add no cell.
            when (it.type.lowercase(Locale.ROOT)) {
                ExploreItemType.GRID.name.lowercase(Locale.ROOT) -> {
                    addGridCell(it)
                }

                ExploreItemType.SPACE.name.lowercase(Locale.ROOT) -> {
                    addSpaceCell(it)
                }

                ExploreItemType.CAROUSAL.name.lowercase(Locale.ROOT) -> {
                    addCarousalCell(it)
                }
            }
        }
        // Observers receive the whole rebuilt list.
        mExploreCellListLive.postValue(Event(mExploreCellList))
    }

    private fun addCarousalCell(dataItem: ExploreDataItem) {

    }

    /**
     * A missing title becomes empty, a missing accent falls back to a fixed colour, and a missing
     * draws_accent becomes false.
     */
    private fun addSpaceCell(dataItem: ExploreDataItem) {
        mExploreCellList.add(
            ExploreItemSpaceCell(
            title = dataItem.titleLocalized ?: "",
            accent = dataItem.accent_color ?: "#697380",
            drawAccent = (dataItem.draws_accent) ?: false
        )
        )
    }

    /**
     * Builds a grid for one section. Every item in the section uses the same item style, taken
     * from the section's common_item_config type. When that type is missing or unknown, every item
     * maps to null and the grid is dropped for having no items.
     */
    private fun addGridCell(dataItem: ExploreDataItem) {
        val cell = ExploreItemGridCell(
            dataItem.getDirectionType(),
            dataItem.getColumns(2.2f),
            dataItem.mergeable,
            dataItem.titleLocalized ?: "",
            dataItem.background ?: "#FFFFFF",
            dataItem.accent_color ?: "#697380",
            dataItem.draws_accent ?: false
        )
        // A null all flag is treated as false.
        cell.allMode = dataItem.all ?: false
        val cellList = mutableListOf<ExploreItemCell>()
        dataItem.items?.forEach { item ->
            val exploreCellItem = when (
                dataItem.common_item_config?.type?.lowercase(Locale.ROOT)
            ) {
                ExploreGridItemType.TEXT_OVER_IMAGE.name.lowercase(Locale.ROOT) ->
                    getTextOverImageExploreCell(item, dataItem)

                ExploreGridItemType.IMAGE_ONLY.name.lowercase(Locale.ROOT) ->
                    getImageOnlyExploreCell(item, dataItem)

                ExploreGridItemType.TEXT_BELOW_IMAGE.name.lowercase(Locale.ROOT) ->
                    getTextBelowImageExploreCell(item, dataItem)

                else -> null
            }
            val validCell =
                exploreCellItem != null
            if (validCell) {
                exploreCellItem?.let {
                    cellList.add(it)
                }
            }

        }
        cell.items = cellList
        //add cell only when it has items
        cell.items?.let {
            if (it.isNotEmpty()) {
                mExploreCellList.add(cell)
            }
        }
    }

    /**
     * Unlike the other two styles, text-over-image cells get no bookmark flags.
     */
    private fun getTextOverImageExploreCell(
        cellItem: ExploreDataItemItems,
        dataItem: ExploreDataItem,
    ): ExploreItemCell {
        return ExploreUtil.generateExploreTextOverImageCell(cellItem, dataItem)
    }

    private fun getTextBelowImageExploreCell(
        cellItem: ExploreDataItemItems,
        dataItem: ExploreDataItem,
    ): ExploreItemCell {
        val bookMarkEnabled = checkBookmarkEnable(cellItem)
        val isBookMarkedBefore = checkBookmarkState(cellItem)
        return ExploreUtil.generateExploreTextBelowImageCell(
            cellItem, dataItem, bookMarkEnabled, isBookMarkedBefore
        )
    }

    private fun getImageOnlyExploreCell(
        cellItem: ExploreDataItemItems,
        dataItem: ExploreDataItem,
    ): ExploreItemCell {
        val bookMarkEnabled = checkBookmarkEnable(cellItem)
        val isBookMarkedBefore = checkBookmarkState(cellItem)
        return ExploreUtil.generateExploreImageCell(cellItem, dataItem, bookMarkEnabled, isBookMarkedBefore)
    }

    /**
     * Local favorites: a map from entry type to ids. It starts empty and is replaced by a copy on
     * each successful observation, and toggleBookmark edits it in place before pushing it to the
     * repository.
     */
    private var mFavoriteInfoWrap: FavoriteInfoWrap = FavoriteInfoWrap.makeWrap(HashMap())
    /**
     * A failed, missing or differently typed result counts as a change, as does a wrap that is not
     * equal to the stored one. A change or a pending soft refresh loads the tab. The nutrition tab
     * goes through the BMR path, and other tabs go straight to enqueueDataFor, which only rebuilds
     * cells when some already exist, so bookmark states refresh without a fetch.
     */
    fun onFavoritesObserved(fav: Resource<BaseAppInfoWrap>?) {
        val hasChanged: Boolean
        if (fav?.isSuccessful == true) {
            val item = fav.data() as? FavoriteInfoWrap
            if (item != null) {
                hasChanged = item != mFavoriteInfoWrap
                mFavoriteInfoWrap = item.deepCopy()
            } else {
                hasChanged = true
            }
        } else {
            hasChanged = true
        }

        if (hasChanged || requireSoftRefresh) {
            requireSoftRefresh = false
            mExploreType?.key?.let {
                if (mExploreType?.key == ExploreTabType.NUTRITION.value)
                    fetchBMRMacrosData()
                else
                    enqueueDataFor(it)
            }
        }
    }

    /**
     * Looks up the favorites list under the item's type exactly as received and checks whether it
     * holds the item's id.
     */
    private fun checkBookmarkState(cellItem: ExploreDataItemItems): Boolean {
        val favEntryList = mFavoriteInfoWrap.data[cellItem.type]
        return favEntryList != null && favEntryList.contains(cellItem.id)
    }

    /**
     * Bookmarks are offered only for workout and food-recipe entries, compared in lower case. A
     * stored user whose explore is not locked is also required, so a missing user disables them.
     */
    private fun checkBookmarkEnable(cellItem: ExploreDataItemItems): Boolean {
        val isValid =
            (cellItem.type.lowercase(Locale.getDefault()) == ExploreEntryType.WORKOUTS.value || cellItem.type.lowercase(Locale.getDefault()) == ExploreEntryType.FOOD_RECIPES.value)
        return isValid && (UserRepository.getCurrentUser()?.isExploreLocked() == false)
    }

    /**
     * Flips one id in place. For example, with type t holding [a], toggling a gives [] and
     * toggling b gives [a, b]. An empty existing list takes the add branch, and a missing list is
     * created with the id. The whole wrap is then sent to AppInfoRepository.
     */
    fun toggleBookmark(id: String, type: String) {
        if (mFavoriteInfoWrap.data[type] != null) {
            if (!mFavoriteInfoWrap.data[type].isNullOrEmpty() && mFavoriteInfoWrap.data[type].orEmpty()
                    .contains(id)
            ) {
                mFavoriteInfoWrap.data[type]?.let { (it as MutableList).remove(id) }
            } else {
                mFavoriteInfoWrap.data[type]?.let { (it as MutableList).add(id) }
            }
        } else {
            mFavoriteInfoWrap.data[type] = mutableListOf(id)
        }
        AppInfoRepository.update(mFavoriteInfoWrap)
    }

    /**
     * Finds the section behind a grid cell by its localized title and a case-insensitive grid
     * type. With duplicate titles the first section wins, and non-grid cells always give null.
     */
    fun getRelatedDataItem(exploreCell: ExploreCell): ExploreDataItem? {
        if (mExploreResponse?.data.isNullOrEmpty()) return null
        if (exploreCell is ExploreItemGridCell) {
            return mExploreResponse!!.data.find {
                it.titleLocalized == exploreCell.title && it.type.equals(
                    ExploreItemType.GRID.name, true
                )
            }
        }
        return null
    }

    fun setInitialUserState() {
        mCurrentLockStatus = UserRepository.getCurrentUser()?.isExploreLocked()
        mCurrentPurchaseStatus = UserRepository.getCurrentUser()?.showExplorePurchase()
        mExploreSetting = UserRepository.getCurrentUser()?.getExploreSettings()
    }

    /**
     * If no settings snapshot exists, areSame is never called and the check fails, so the method
     * always reloads. Clearing the cell list makes enqueueDataFor fetch from the network instead
     * of rebuilding.
     */
    fun onUserUpdated() {
        // Reload only when the lock status, explore purchase status or explore settings
        // of the current user have changed
        if (mCurrentLockStatus == UserRepository.getCurrentUser()?.isExploreLocked()
            && mCurrentPurchaseStatus == UserRepository.getCurrentUser()?.showExplorePurchase()
            && mExploreSetting?.areSame(UserRepository.getCurrentUser()?.getExploreSettings()) == true
        ) return
        mCurrentLockStatus = UserRepository.getCurrentUser()?.isExploreLocked()
        mCurrentPurchaseStatus = UserRepository.getCurrentUser()?.showExplorePurchase()
        mExploreSetting = UserRepository.getCurrentUser()?.getExploreSettings()

        mExploreCellList.clear()
        mExploreType?.key?.let { enqueueDataFor(it) }
    }

    /**
     * Posts the playable link, or an empty string when the config request fails or gives no link,
     * so observers must treat an empty value as failure.
     */
    val mVimeoUrlParsedLive = MediatorLiveData<Event<String>>()
    fun getVimeoVideo(exploreId: String) {
        loader.postValue(Event(true))
        val link = Uri.parse(exploreId)
        // The video id is the last path segment of the given link. A link without one posts
        // no link and only hides the loader.
        if (link?.lastPathSegment == null) loader.postValue(Event(false))
        // A cached link is posted at once. Otherwise the mediator observes the config request and
        // hides the loader when it answers.
        link?.lastPathSegment?.let { videoId ->
            val cachedPath = VimeoRepository.getCachedLink(videoId)
            if (cachedPath != null) {
                loader.postValue(Event(false))
                mVimeoUrlParsedLive.postValue(Event(cachedPath))
            } else {
                val source = VimeoRepository.getVimeoConfig(videoId)
                // Removing the source first lets the same LiveData be added again with a new
                // observer, which addSource would otherwise reject.
                mVimeoUrlParsedLive.removeSource(source)
                mVimeoUrlParsedLive.addSource(source) {
                    loader.postValue(Event(false))
                    if (it.isSuccessful) {
                        val path = (it.data() as VimeoConfig?)?.playableLink.orEmpty()
                        mVimeoUrlParsedLive.postValue(Event(path))
                    } else {
                        mVimeoUrlParsedLive.postValue(Event(""))
                    }

                }
            }
        }
    }

    /**
     * Searches all sections' items and converts the first with this id. It returns null when
     * nothing is cached or nothing matches.
     */
    fun getSelectedFood(id: String): Food? {
        val items = mExploreResponse?.data?.flatMap {
            it.items ?: emptyList()
        }
        return items?.firstOrNull {
            it.id == id
        }?.toExploreFood()
    }

    /**
     * The same id may appear in several sections. The result is true if any of those copies has
     * alternatives.
     */
    fun hasAlternates(id: String): Boolean {
        val items = mExploreResponse?.data?.flatMap {
            it.items?.asIterable() ?: emptyList()
        }
        items?.filter {
            it.id == id
        }?.forEach {
            if (it.hasAlternatives) return true
        }
        return false
    }

    /**
     * Gives at most one cell, built from the first item with this id that has alternatives.
     * Without a match or a cached response the list is empty.
     */
    fun getWorkoutCells(id: String): ArrayList<WorkoutCell> {
        val items = mExploreResponse?.data?.flatMap {
            it.items?.asIterable() ?: emptyList()
        }
        val list = arrayListOf<WorkoutCell>()
        items?.find {
            it.id == id && it.hasAlternatives
        }?.let {
            // Without trainer data the home card pattern is shown, and the button type comes from
            // a null value.
            val trainer = TrainerRepository.getTrainer()?.trainer
            val showHomeCard = trainer?.appConfig?.showsHomeCardPattern ?: true
            val workoutButtonType = WoMainButtonType.from(trainer?.workoutConfig?.mainWoBtn)

            val workoutModel = it.toWorkoutModel()

            var alternatives = it.alternatives?.map { it.toWorkoutModel() }?.toMutableList()
            // In TILE mode the main workout is put first among the alternatives only when it has
            // an alternative name or is a single video. For example, an unnamed multi-video
            // workout with two alternatives stays at two.
            if (!alternatives.isNullOrEmpty() && workoutButtonType == WoMainButtonType.TILE) {
                if (workoutModel.workout?.altNameLocalized.isNullOrEmpty()) {
                    if (workoutModel.workout?.isSingleVideo == true) {
                        alternatives.add(0, workoutModel)
                    }
                } else {
                    alternatives.add(0, workoutModel)
                }
            }

            // Falls back to no view-all when the trainer sets no type.
            val viewAllType =
                TrainerRepository.getTrainer()?.trainer?.workoutConfig?.viewMoreType
                    ?: HomeCardViewType.NO_VIEW_ALL.v

            list.add(
                WorkoutCell(
                    workout = workoutModel,
                    altWorkouts = alternatives,
                    viewType = viewAllType,
                    showsHomeCardPattern = showHomeCard,
                    woMainButtonType = workoutButtonType
                )
            )
        }

        return list
    }

    private val _bmrLiveData by lazy { MediatorLiveData<Resource<BaseMiscWrap>>() }
    val bmrLiveData by lazy { _bmrLiveData }

    /**
     * Without target calories this goes straight to enqueueDataFor. Otherwise every BMR emission
     * stores new macros on success and keeps the old ones on failure. It then clears the cells and
     * refetches, so the header always reflects the latest result, and finally posts the resource.
     */
    fun fetchBMRMacrosData() {
        if (isTargetCaloriesEnabled()) {
            val bmrObservable = MiscRepository.observeBMR()
            _bmrLiveData.removeSource(bmrObservable)
            _bmrLiveData.addSource(bmrObservable) {
                val res: Resource<BaseMiscWrap> =
                    if (it.isSuccessful && it.data() is MacrosWrap) {
                        val macros = Macros()
                        val miscRes = it.data() as? MacrosWrap
                        // Missing macro values become 0.0.
                        macros.calories = miscRes?.macros?.calories ?: 0.0
                        macros.carbs = miscRes?.macros?.carbs ?: 0.0
                        macros.fat = miscRes?.macros?.fat ?: 0.0
                        macros.protein = miscRes?.macros?.protein ?: 0.0
                        this@HomeExploreViewModel.macros = macros
                        Resource(it.data())
                    } else {
                        Resource(it.error())
                    }
                mExploreType?.key?.let {
                    mExploreCellList.clear()
                    enqueueDataFor(it)
                }
                _bmrLiveData.postValue(res)
            }
        } else {
            mExploreType?.key?.let {
                enqueueDataFor(it)
            }
        }
    }

    /**
     * All three must hold: the tab is nutrition, the trainer has a BMR value, and the user's macro
     * explore flag is true. A missing user or trainer gives false.
     */
    private fun isTargetCaloriesEnabled(): Boolean {
        val isMacroExploreEnabled =
            UserRepository.getCurrentUser()?.isMacroExploreEnabled()
        val isNutrition = mExploreType?.key == ExploreTabType.NUTRITION.value
        val calculateCaloriesEnabled =
            (TrainerRepository.getTrainer()?.trainer?.bmr != null)
        val trainerToggle = isNutrition && calculateCaloriesEnabled
        return trainerToggle && isMacroExploreEnabled == true
    }
}
