/*
 * Turns an explore collection into the cell list a grid screen shows, and also loads collection
 * details, tracks bookmarks and resolves Vimeo playback links. setExploreData stores the
 * collection, and parseCellData reads it together with mFavoriteInfoWrap and the current user to
 * build cells, which it posts through mTitle and mCellListLive. enqueueForCollection gets a
 * Firebase ID token and then runs the details request in a coroutine, driving loader and
 * mExploreItemLive. onFavoritesObserved and onUserUpdated refresh that state and rebuild the
 * cells. The rebuild in onFavoritesObserved only happens after setExploreType has supplied a type
 * with a non-null key.
 */
package com.seltafen.fitness.explore.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.DetailDescriptionCell
import com.seltafen.fitness.explore.cell.DetailTitleCell
import com.seltafen.fitness.explore.cell.ExploreItemCell
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.utils.ExploreUtil
import com.seltafen.fitness.utils.toExploreFood
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.components.BaseAppInfoWrap
import com.seltafen.repository.components.FavoriteInfoWrap
import com.seltafen.repository.components.deepCopy
import com.seltafen.repository.core.AppInfoRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.core.VimeoRepository
import com.seltafen.repository.data.ExploreConfig
import com.seltafen.repository.data.ExploreDataItem
import com.seltafen.repository.data.ExploreDataItemItems
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.data.ExploreGridDirection
import com.seltafen.repository.data.ExploreGridItemType
import com.seltafen.repository.data.ExploreSetting
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.UserStateType
import com.seltafen.repository.data.vimeo.VimeoConfig
import com.seltafen.repository.model.explorehome.ExploreCollectionDetailsResponse
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import timber.log.Timber
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.launch

class HomeExploreListViewModel(
    val app: Application,
    val appPreference: AppPreference,
    val exploreRepository: HomeExploreRepository
) : BaseScopeViewModel(app) {

    val loader = MutableLiveData<Event<Boolean>>()
    /**
     * Maps an item type to the ids bookmarked under it. It starts empty, onFavoritesObserved
     * replaces it, and toggleBookmark edits it in place.
     */
    var mFavoriteInfoWrap = FavoriteInfoWrap.makeWrap(HashMap())
    /**
     * Reassigned as a whole at the end of parseCellData, so after each parse it is the same list
     * instance that was posted to mCellListLive.
     */
    var mCellList: MutableList<Cell> = mutableListOf()
    val mCellListLive = MutableLiveData<Event<MutableList<Cell>>>()
    val mTitle = MutableLiveData<String>()
    /**
     * Its key is sent as the explore type of the details request (an empty string when null), and
     * it also gates the rebuild in onFavoritesObserved.
     */
    var mExploreType: ExploreConfig? = null
    var mExploreItem: ExploreDataItem? = null
    val mExploreItemLive =  MutableLiveData<Event<DataState<ExploreDataItem?>>>()
    /**
     * Receives either a cached link posted directly, or values forwarded from the one Vimeo source
     * attached at a time.
     */
    val mVimeoUrlParsedLive = MediatorLiveData<Event<String>>()
    /**
     * Snapshots of the user's lock and purchase flags that onUserUpdated compares against. They
     * are null when there is no current user.
     */
    private var mCurrentLockStatus: Boolean? = null
    private var mCurrentPurchaseStatus: Boolean? = null
    /**
     * Starts null and is set only inside onUserUpdated's change branch.
     */
    private var mExploreSetting: ExploreSetting? = null
    /**
     * Remembers the attached Vimeo source so the next getVimeoVideo call can detach it.
     */
    private var mVimeoSource: LiveData<*>? = null

    /**
     * Only stores the type and does not rebuild cells.
     */
    fun setExploreType(type: ExploreConfig) {
        mExploreType = type
    }

    // Sets the explore data and returns the grid span count for its item type
    fun setExploreData(dataItem: ExploreDataItem): Int {
        mExploreItem = dataItem
        // A missing config or type becomes an empty string, which getSpanCount maps to 2 columns.
        return getSpanCount(dataItem.common_item_config?.type ?: "")
    }

    /**
     * Rebuilds the whole cell list from mExploreItem. It uses postValue for both outputs, so it
     * can run off the main thread.
     */
    fun parseCellData() {

        mCellList.clear()
        val cellList = mutableListOf<Cell>()
        val exploreItem = mExploreItem
        if (exploreItem != null) {
            val gridType = exploreItem.common_item_config?.type ?: ""
            val cellItems = exploreItem.items
            // A null items list yields no item cells.
            cellItems?.forEach { cellItem ->

                val cell = when(gridType) {

                    // The grid type must match the enum name lowercased with the root locale.
                    // Any other or empty type matches nothing, so no item cells are built and only
                    // the title and description cells can appear.
                    ExploreGridItemType.TEXT_BELOW_IMAGE.name.lowercase(Locale.ROOT) -> {
                        getTextBelowImageExploreCell(cellItem, exploreItem)
                    }

                    ExploreGridItemType.IMAGE_ONLY.name.lowercase(Locale.ROOT) -> {
                        getImageOnlyExploreCell(cellItem, exploreItem)
                    }

                    ExploreGridItemType.TEXT_OVER_IMAGE.name.lowercase(Locale.ROOT) -> {
                        getTextOverImageExploreCell(cellItem, exploreItem)
                    }

                    else -> null
                }

                if (cell != null) {
                    cellList.add(cell)
                }
            }
        }

        // Only a null title falls back to the string resource. An empty title is posted unchanged.
        val title = mExploreItem?.titleLocalized ?: app.getString(R.string.exploreTitle)
        mTitle.postValue(title)
        val tmpCellList = cellList.toMutableList()
        // Description and title are each inserted at index 0, description first. With items [A, B]
        // the result is [Title, Description, A, B]. Either header is skipped when its text is null
        // or empty.
        if ((mExploreItem?.descriptionLocalized?.length ?: 0) > 0) {
            tmpCellList.add(0, DetailDescriptionCell( mExploreItem!!.descriptionLocalized!!))
        }
        if ((mExploreItem?.titleLocalized?.length ?: 0) > 0) {
            tmpCellList.add(0, DetailTitleCell( mExploreItem!!.titleLocalized!!))
        }
        mCellList = tmpCellList
        mCellListLive.postValue(Event(mCellList))
    }

    /**
     * Text-over-image cells carry no bookmark flags and default to one column.
     */
    private fun getTextOverImageExploreCell(
        cellItem: ExploreDataItemItems,
        dataItem: ExploreDataItem
    ): ExploreItemCell {

        return ExploreUtil.generateExploreTextOverImageCell(
            cellItem = cellItem,
            dataItem = dataItem,
            defaultGridDirection = ExploreGridDirection.HORIZONTAL,
            defaultGridColumn = 1F
        )
    }

    /**
     * Image-only cells carry bookmark permission and state and default to two columns.
     */
    private fun getImageOnlyExploreCell(
        cellItem: ExploreDataItemItems,
        dataItem: ExploreDataItem
    ): ExploreItemCell {
        val isBookmarkEnable = checkBookmarkEnable(cellItem)
        val bookmarkState = checkBookmarkState(cellItem)
        return ExploreUtil.generateExploreImageCell(
            cellItem = cellItem,
            dataItem = dataItem,
            isBookmarkAllow = isBookmarkEnable,
            isBookmark = bookmarkState,
            defaultGridDirection = ExploreGridDirection.HORIZONTAL,
            defaultGridColumn = 2F
        )
    }

    private fun getTextBelowImageExploreCell(
        cellItem: ExploreDataItemItems,
        dataItem: ExploreDataItem
    ): ExploreItemCell {

        val isBookmarkEnable = checkBookmarkEnable(cellItem)
        val bookmarkState = checkBookmarkState(cellItem)
        return ExploreUtil.generateExploreTextBelowImageCell(
            cellItem = cellItem,
            dataItem = dataItem,
            isBookmarkAllow = isBookmarkEnable,
            isBookmark = bookmarkState,
            defaultGridDirection = ExploreGridDirection.HORIZONTAL,
            defaultGridColumn = 2F
        )
    }

    /**
     * Records the baseline flags that onUserUpdated compares against. mExploreSetting is not set
     * here.
     */
    fun setInitialUserState() {
        mCurrentLockStatus = UserRepository.currentUser?.isExploreLocked()
        mCurrentPurchaseStatus = UserRepository.currentUser?.showExplorePurchase()
    }

    fun onUserUpdated() {

        // Reparse Cell Data only if current user lock status,
        // current user purchase status or explore settings change
        if (mCurrentLockStatus != UserRepository.currentUser?.isExploreLocked() ||
            mCurrentPurchaseStatus != UserRepository.currentUser?.showExplorePurchase() ||
            mExploreSetting?.areSame(UserRepository.currentUser?.getExploreSettings()) != true) {

            // mExploreSetting starts null, and a null receiver makes the areSame check evaluate to
            // null, which is not true, so the first call always takes this branch. If
            // getExploreSettings returns null, every later call takes it too.
            mCurrentLockStatus = UserRepository.currentUser?.isExploreLocked()
            mCurrentPurchaseStatus = UserRepository.currentUser?.showExplorePurchase()
            mExploreSetting = UserRepository.currentUser?.getExploreSettings()
            parseCellData()
        }
    }

    /**
     * getIdToken(false) uses Firebase's cached token unless a refresh is needed. With no signed-in
     * user nothing is posted. A null token also ends silently, and a missing user type falls back
     * to LEAD.
     */
    fun enqueueForCollection(collectionId: String) {
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener {
            val token = it.token ?: return@addOnSuccessListener
            enqueueExploreFor(token, collectionId, UserRepository.currentUser?.userType() ?: UserStateType.LEAD)
        }?.addOnFailureListener {
            mExploreItemLive.postValue(Event(toFailureDataState(it)))
        }
    }

    /**
     * The user's query pair supplies packId (first) and isCustom (second). Both are null when
     * there is no current user.
     */
    private fun enqueueExploreFor(token: String, collectionId: String, userStateType: UserStateType) {
        val userQueries = UserRepository.currentUser?.getExploreApiQueries() ?: Pair(null, null)
        val packId = userQueries.first
        val isCustom = userQueries.second
        launch {
            // Every path below posts false again, so the loader is never left showing.
            loader.postValue(Event(true))
            val result: Result<ExploreCollectionDetailsResponse> = try {
                val response = exploreRepository.getExploreCollectionDetails(
                    token,
                    appPreference.trainerId,
                    mExploreType?.key ?: "",
                    collectionId,
                    userStateType.value,
                    packId, isCustom
                ).await()
                // The body may be null. That case is still a Success and is handled when the
                // result is dispatched.
                if (response.isSuccessful) {
                    Result.Success(response.body(), response.code())
                } else {
                    // The error body is read once as UTF-8 text and then tried against three error
                    // formats in turn. Each parse failure is swallowed to null.
                    val errorString = response.errorBody()?.source()?.readUtf8()
                    Timber.e(errorString)
                    val moshi = Moshi.Builder().build()
                    val defaultAdapter: JsonAdapter<DefaultErrorResponse> =
                        moshi.adapter(DefaultErrorResponse::class.java)
                    val defaultMessage = try {
                        defaultAdapter.fromJson(errorString)?.message
                    } catch (e: Exception) {
                        null
                    }
                    val dynamicAdapter: JsonAdapter<DynamicErrorResponse> =
                        moshi.adapter(DynamicErrorResponse::class.java)
                    val dynamicMessage = try {
                        // Flattens every field's message list. For example, errors {email:
                        // [taken], name: [short]} gives "taken, short". A null parse makes !!
                        // throw, which the catch turns into null.
                        dynamicAdapter.fromJson(errorString)!!.errors.values.flatten().joinToString(", ")
                    } catch (e: Exception) {
                        null
                    }
                    val jsonApiAdapter: JsonAdapter<JsonApiErrorResponse> =
                        moshi.adapter(JsonApiErrorResponse::class.java)
                    val jsonApiError = try {
                        jsonApiAdapter.fromJson(errorString)
                    } catch (e: Exception) {
                        null
                    }
                    // A JSON:API error list takes priority. Each entry is keyed by its source
                    // parameter, or an empty string, with its detail capitalized. associate keeps
                    // the last entry for a repeated key.
                    val errorList = jsonApiError?.errorList
                    if (errorList != null) {
                        Result.Failure(RequestException(response.code(), errorList.associate {
                            (it.source?.parameter ?: "") to it.detail.capitalize()
                        }))
                    } else {
                        // Otherwise there is a single entry under the empty key. It holds the
                        // default message, else the joined dynamic messages, else an empty string.
                        Result.Failure(
                            RequestException(
                                response.code(),
                                mapOf("" to (defaultMessage ?: dynamicMessage ?: ""))
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Connectivity failures are not logged
                if (e !is UnknownHostException && e !is SocketException && e !is SocketTimeoutException &&
                    e !is TimeoutException && e !is ConnectException) {
                    // Any other exception, including one thrown by await, is logged and becomes a
                    // Failure.
                    Timber.tag("Network Request").e(e)
                }
                Result.Failure(e)
            }

            when(result) {
                is Result.Success -> {
                    loader.postValue(Event(false))
                    // A successful response with a null body or null data hides the loader but
                    // posts nothing to mExploreItemLive.
                    result.body?.data?.let {
                        mExploreItemLive.postValue(Event(DataState.Success(it)))
                    }
                }
                is Result.Failure -> {
                    loader.postValue(Event(false))
                    mExploreItemLive.postValue(Event(toFailureDataState(result)))
                }
            }
        }
    }

   /**
    * Only a successful result that is a FavoriteInfoWrap replaces the favorites, using deepCopy.
    * Null or failed results keep the current map.
    */
   fun onFavoritesObserved(fav: Resource<BaseAppInfoWrap?>?) {
       if (fav != null && fav.isSuccessful) {
           (fav.data() as? FavoriteInfoWrap)?.let {
               mFavoriteInfoWrap = it.deepCopy()
           }
       }
       // re parse only once the explore type is set
       if (mExploreType?.key != null) {
           parseCellData()
       }
    }

    private fun checkBookmarkState(cellItem: ExploreDataItemItems): Boolean {
        // Favorites are keyed by item type. A missing entry counts as not bookmarked.
        val tmpList = mFavoriteInfoWrap.data[cellItem.type]
        return tmpList != null && tmpList.contains(cellItem.id)
    }

    /**
     * Bookmarking is allowed only for the workout and food-recipe types, compared after
     * lowercasing with the default locale. It also requires a current user whose explore access is
     * unlocked, because a null user makes the comparison with false fail.
     */
    private fun checkBookmarkEnable(cellItem: ExploreDataItemItems): Boolean {
        val tmpTypes = listOf(ExploreEntryType.WORKOUTS.value, ExploreEntryType.FOOD_RECIPES.value)
        return tmpTypes.contains(cellItem.type.lowercase(Locale.getDefault())) &&
                UserRepository.currentUser?.isExploreLocked() == false
    }

    /**
     * Flips the id's membership under its type, creating a one-id list when the type is absent,
     * then passes the whole wrap to AppInfoRepository.update. The casts require the stored map and
     * lists to be mutable. Cells are not rebuilt here.
     */
    fun toggleBookmark(id: String, type: String) {
        if (mFavoriteInfoWrap.data[type] != null) {
            if (mFavoriteInfoWrap.data[type]?.contains(id) == true) {
                (mFavoriteInfoWrap.data[type] as MutableList<String>).remove(id)
            } else {
                (mFavoriteInfoWrap.data[type] as MutableList<String>).add(id)
            }
        } else {
            (mFavoriteInfoWrap.data as MutableMap<String, MutableList<String>>)[type] = mutableListOf(id)
        }
        AppInfoRepository.update(mFavoriteInfoWrap)
    }

    /**
     * Only text_over_image gets one column. The other two types and any unknown type get two.
     */
    private fun getSpanCount(gridType: String): Int {

        return if (gridType == ExploreGridItemType.TEXT_BELOW_IMAGE.name.lowercase(Locale.ROOT)) {
            2
        } else if (gridType == ExploreGridItemType.IMAGE_ONLY.name.lowercase(Locale.ROOT)){
            2
        } else if (gridType == ExploreGridItemType.TEXT_OVER_IMAGE.name.lowercase(Locale.ROOT)) {
            1
        } else {
            2
        }
    }

    /**
     * The id is the last path segment of the parsed input, so "videos/123" looks up "123". Input
     * without a path segment does nothing.
     */
    fun getVimeoVideo(exploreId: String) {
        val uri = Uri.parse(exploreId)
        uri?.lastPathSegment?.let {
            // A cached link is posted at once and no source is attached.
            val cachedLink = VimeoRepository.getCachedLink(it)
            if (cachedLink != null) {
                mVimeoUrlParsedLive.postValue(Event(cachedLink))
                return
            } else {
                val source = VimeoRepository.getVimeoConfig(it)
                // Detaching the previous source means only the latest request's result reaches
                // observers.
                mVimeoSource?.let { old -> mVimeoUrlParsedLive.removeSource(old) }
                mVimeoSource = source
                mVimeoUrlParsedLive.addSource(source) { resource ->
                    if (resource.isSuccessful) {
                        val config = resource.data() as? VimeoConfig
                        // A result that is not a VimeoConfig, or has no link, posts an empty
                        // string, the same as a failed result.
                        mVimeoUrlParsedLive.postValue(Event(config?.playableLink ?: ""))
                    } else {
                        mVimeoUrlParsedLive.postValue(Event(""))
                    }
                }
            }
        }
    }

    /**
     * Linear search by id in the current collection. It returns null when no collection is set or
     * no item matches.
     */
    fun getSelectedFood(id: String): Food? {
        return mExploreItem?.items?.find { it.id == id }?.toExploreFood()
    }
}
