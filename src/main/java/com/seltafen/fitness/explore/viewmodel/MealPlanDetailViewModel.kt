/*
 * Loads a meal plan by id, turns it into an ordered list of display cells, and can schedule that
 * plan to start on a chosen date. setExploreCell stores the id and either replays the cached cells
 * or gets a Firebase ID token and starts the detail request. On success, createCells fills
 * mCellList and posts it, and then the response is published. enqueueScheduleMealPlan follows the
 * same token-then-request path. Both requests post loader true before the call and false after it,
 * and both map a failed response by trying three error-body formats.
 */
package com.seltafen.fitness.explore.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.DetailChipCell
import com.seltafen.fitness.explore.cell.DetailDescriptionCell
import com.seltafen.fitness.explore.cell.DetailImageBannerCell
import com.seltafen.fitness.explore.cell.DetailTitleCell
import com.seltafen.fitness.explore.cell.MealHeaderCell
import com.seltafen.fitness.nutrition.FoodItemCell
import com.seltafen.fitness.nutrition.NutritionInfoCell
import com.seltafen.fitness.nutrition.OrSeparatorCell
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.support.model.toFailureDataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.api.repository.ScheduleRepository
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.data.MealTypes
import com.seltafen.repository.data.UserStateType
import com.seltafen.repository.model.explorehome.ExploreMealFoodItem
import com.seltafen.repository.model.explorehome.ExploreMealGroup
import com.seltafen.repository.model.explorehome.ExploreMealPlanResponse
import com.seltafen.repository.model.explorehome.ExploreScheduleProgramRequest
import com.seltafen.repository.model.explorehome.ExploreScheduleProgramResponse
import com.seltafen.repository.model.explorehome.toExploreFood
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.toberemoved.TAGS
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.Moshi
import kotlinx.coroutines.launch
import timber.log.Timber
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlin.math.roundToInt

class MealPlanDetailViewModel(
    app: Application,
    val appPreference: AppPreference,
    val exploreRepository: HomeExploreRepository,
    val scheduleRepository: ScheduleRepository,
) : BaseScopeViewModel(app) {

    /**
     * Set to true when a request coroutine starts and back to false on success or failure. If
     * there is no signed-in user or no token, neither value is ever posted.
     */
    val loader = MutableLiveData<Event<Boolean>>()
    /**
     * Stored by setExploreCell so callers can read it later.
     */
    var mIsPurchaseAllowed = false

    /**
     * Every emission is wrapped in Event, and the public property exposes this same
     * MutableLiveData instance.
     */
    private val _mealPlanDetailResponse by lazy {
        MutableLiveData<Event<DataState<ExploreMealPlanResponse>>>()
    }
    val mMealPlanDetailResponseLive by lazy { _mealPlanDetailResponse }

    private val _scheduleMealPlanResponse by lazy {
        MutableLiveData<Event<DataState<ExploreScheduleProgramResponse>>>()
    }
    val mScheduleMealPlanResponseLive by lazy { _scheduleMealPlanResponse }

    /**
     * Used as the default oid in enqueueScheduleMealPlan and stays null until setExploreCell runs.
     */
    var mExploreScheduleId: String? = null
    /**
     * Cache of built cells. Whether it is empty decides whether enqueueMealPlanDetails calls the
     * network or replays the cached list.
     */
    var mCellList = mutableListOf<Cell>()
    val mCellListLive = MutableLiveData<Event<List<Cell>>>()
    val mDialogDatePickerLive = MutableLiveData<Event<Boolean>>()

    var mPickedDate: String = ""
    val app = app

    /**
     * Entry point for the screen. The id is kept for scheduling, and then the details are loaded
     * or replayed.
     */
    fun setExploreCell(scheduleId: String, isPurchaseAllowed: Boolean) {
        mExploreScheduleId = scheduleId
        mIsPurchaseAllowed = isPurchaseAllowed
        enqueueMealPlanDetails(scheduleId)
    }

    private fun enqueueMealPlanDetails(id: String) {
        // A non-empty list means cells were already built, so a second call with this view model
        // reposts them without a new request, even if a different id is passed.
        if (mCellList.isEmpty()) {
            // With forceRefresh false, Firebase returns its cached ID token unless that token has
            // expired. A missing user or a null token ends the flow with nothing posted.
            FirebaseAuth.getInstance().currentUser?.getIdToken(false)
                ?.addOnSuccessListener {
                    it.token?.let { token ->
                        getMealPlanDetails(id, token)
                    }
                }
        } else {
            // Posts the same mutable list instance that createCells fills.
            mCellListLive.postValue(Event(mCellList))
        }
    }

    private fun getMealPlanDetails(id: String, token: String) {
        launch {
            loader.postValue(Event(true))
            // With no current user, both the query parameter and the fields are null.
            val (queryParam, fields) = UserRepository.currentUser?.getExploreApiQueries()
                ?: Pair(null, null)
            val mealPlanDetails = exploreRepository
                .getMealPlanDetails(
                    token,
                    appPreference.trainerId,
                    id,
                    UserRepository.currentUser?.userType()?.value ?: UserStateType.LEAD.value,
                    queryParam,
                    fields
                )
            // The Result comes from one of three paths: a successful response, a parsed error
            // body, or a thrown exception.
            val result: Result<ExploreMealPlanResponse> = try {
                val response = mealPlanDetails.await()
                if (response.isSuccessful) {
                    // The body can be null here. In that case only loader false is posted later,
                    // and no cells or response are produced.
                    Result.Success(response.body(), response.code())
                } else {
                    // The error body is read once into a string so all three parsers below can use
                    // the same text.
                    val errorString = response.errorBody()?.source()?.readUtf8()
                    Timber.e(errorString)
                    // The error body may come in any of the known error formats
                    val moshi = Moshi.Builder().build()
                    // Each format is parsed on its own. Any parse exception just yields null, so a
                    // body in one format does not stop the others from being tried.
                    val defaultMessage = try {
                        moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorString)?.message
                    } catch (e: Exception) {
                        null
                    }
                    // Every message list in the errors map is flattened and joined. For example,
                    // errors {"email":["a","b"],"name":["c"]} gives "a, b, c". A null parse result
                    // throws at the !!, and the catch turns that into null.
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
                    // Order of precedence: a JSON:API error list wins, then the default message,
                    // then the dynamic message, then an empty string. Each JSON:API entry is keyed
                    // by its source parameter or by "", and with associate a repeated key keeps
                    // only the last detail.
                    val errorList = jsonApiError?.errorList
                    if (errorList != null) {
                        Result.Failure(
                            RequestException(
                                response.code(),
                                errorList.associate { (it.source?.parameter ?: "") to it.detail.capitalize() }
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
                // Connectivity exceptions are not logged, but they still become a Failure that
                // observers receive.
                if (!(e is UnknownHostException || e is SocketException || e is SocketTimeoutException ||
                            e is TimeoutException || e is ConnectException)
                ) {
                    Timber.tag("Network Request").e(e)
                }
                Result.Failure(e)
            }
            // Loader false is posted before the outcome on both branches, so observers see loading
            // end first.
            if (result is Result.Success) {
                loader.postValue(Event(false))
                result.body?.let {
                    // Cells are built, and their list posted, before the response event, so the
                    // cell list update is queued ahead of the response.
                    createCells(it)
                    _mealPlanDetailResponse.postValue(Event(DataState.Success(it)))
                }
            } else if (result is Result.Failure) {
                loader.postValue(Event(false))
                _mealPlanDetailResponse.postValue(Event(result.toFailureDataState()))
            }
        }
    }

    /**
     * Cells are added in this order: banner, title, description, diet chip, nutrition summary,
     * then groups. Clearing first keeps a repeated call from duplicating cells. Null or empty
     * fields are skipped.
     */
    private fun createCells(data: ExploreMealPlanResponse) {
        mCellList.clear()
        data.mealplan.thumbnail?.let {
            if (it.isNotEmpty()) mCellList.add(DetailImageBannerCell(it))
        }
        data.mealplan.title?.let {
            if (it.isNotEmpty()) mCellList.add(DetailTitleCell(it))
        }

        data.mealplan.description?.let {
            if (it.isNotEmpty()) mCellList.add(DetailDescriptionCell(it))
        }

        data.mealplan.diet_type?.let { dietType ->
            if (dietType.isNotEmpty()) {
                // Shows the diet-type tag label when the tag lookup finds one, otherwise the raw
                // diet_type value.
                val tags: String =
                    TagsRepository.getTagWrap(TAGS.DIET_TYPES.value)?.valueOf(dietType)
                        ?: dietType
                mCellList.add(DetailChipCell(listOf(tags), ExploreEntryType.MEAL_PLANS.value))
            }
        }

        data.mealplan.macros?.let {
            // The nutrition cell is left out when calories are exactly zero, even if other macros
            // are set.
            if (it.calories != 0.0) {
                mCellList.add(NutritionInfoCell(macros = it, isMealPlan = true, isExplore = true))
            }
        }

        // The plan type controls group output. MACROS gives headers only, with no background. FOOD
        // gives a header with background followed by its food cells. Any other type adds nothing
        // for its groups.
        data.mealplan.groups?.forEach { group ->
            if (data.mealplan.type == MealTypes.MACROS.value) {
                createGroupHeader(group, false)
            } else if (data.mealplan.type == MealTypes.FOOD.value) {
                createGroupHeader(group, true)
                // Foods
                createFoodCell(group, group.food_items)
            }
        }
        mCellListLive.postValue(Event(mCellList))
    }

    private fun createGroupHeader(group: ExploreMealGroup, hasBackground: Boolean) {
        // Null when the meal-categories tag is missing or has no label for group.type.
        val mealType =
            TagsRepository.getTagWrap(TAGS.MEAL_CATEGORIES.value)?.valueOf(group.type)
        // The pattern letters ask for a 24-hour hour and minute as input and a 12-hour time with
        // an AM/PM marker as output.
        val time = group.iftime.let { DateHelper.formatDate("HH:mm", "hh:mm a", it) }
        // listType is true only for the first header in a macros plan, because no MealHeaderCell
        // exists yet at that point. For example, three macros groups give true, false, false. Food
        // plans always get false.
        val listType = if (hasBackground)
            false
        else
            mCellList.find { it is MealHeaderCell } == null
        mCellList.add(
            MealHeaderCell(
                mealType,
                time,
                calorie = group.calories,
                notes = group.notes,
                background = hasBackground,
                listType = listType
            )
        )
    }

    /**
     * An item that has alternatives is not shown itself. Its alternatives are rendered in its
     * place, each followed by a separator. This recurses into nested alternatives.
     */
    private fun createFoodCell(
        group: ExploreMealGroup,
        foodItems: List<ExploreMealFoodItem>?,
        isAlternativeCall: Boolean = false
    ) {
        foodItems?.forEachIndexed { index, food ->
            if (food.alternatives != null) {
                createFoodCell(group, food.alternatives, true)
            } else {
                mCellList.add(getFoodCell(group, food))
                // The separator flag is true only inside an alternatives call and only when the
                // item is not the last one. For example, alternatives A, B, C give A true, B true,
                // C false. Top-level items always get false.
                mCellList.add(OrSeparatorCell(isAlternativeCall && index != foodItems.size - 1))
            }
        }
    }

    /**
     * The food is converted twice from food.data. Path is the converted food's id, or "" if there
     * is no data. Quantity defaults to 1.0 when it is null.
     */
    private fun getFoodCell(group: ExploreMealGroup, food: ExploreMealFoodItem): Cell {
        return FoodItemCell(
            path = food.data?.toExploreFood(food.quantity)?.id() ?: "",
            category = group.type ?: "",
            food = food.data?.toExploreFood(food.quantity),
            loggedItem = null,
            quantityToAdd = food.quantity?.toDouble() ?: 1.0,
            hasAlts = food.alternatives?.isNotEmpty() == true
        )
    }

    /**
     * Builds a subtitle from segments, each ending in a space. The serving label comes from the
     * tag lookup or the raw serving value. It is used only when serving is set, and otherwise a
     * size and unit segment is tried. For example, quantity 2.4, serving "cup" with no tag, and
     * 150.2 calories give "2 cup · 150 cals ".
     */
    private fun getFoodSubTitle(food: ExploreMealFoodItem): String {
        var foodTitle = ""
        food.data?.serving?.let {
            val foodServingLabel =
                TagsRepository.getTagWrap(TAGS.SERVING.value)?.valueOf(food.data?.serving)
                    ?: food.data?.serving
            foodTitle += "${food.quantity?.roundToInt()?.toString()} $foodServingLabel "
        } ?: run {
            food.data?.serving_size?.let {
                // The size segment is skipped when the size is zero or the unit is null.
                if (food.data?.serving_size != 0.0 && food.data?.serving_unit != null) {
                    foodTitle += "· ${food.data?.serving_size?.roundToInt()} ${food.data?.serving_unit} "
                }
            }
        }
        food.data?.macros?.calories?.let {
            // A calorie segment is added only for a non-zero value, rounded to the nearest
            // integer.
            if (food.data?.macros?.calories != 0.0) {
                foodTitle += "· ${food.data?.macros?.calories?.roundToInt()} ${app.getString(R.string.cals)} "
            }
        }
        return foodTitle
    }

    /**
     * Without an explicit oid, this uses the id from setExploreCell, or "" if that was never
     * called. As with the detail load, a missing user or token posts nothing.
     */
    fun enqueueScheduleMealPlan(oid: String = mExploreScheduleId ?: "", startDate: String) {
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)
            ?.addOnSuccessListener {
                it.token?.let { token ->
                    scheduleProgram(token, oid, startDate)
                }
            }
    }

    private fun scheduleProgram(token: String, oid: String, startDate: String) {
        // Runs in viewModelScope, so the request is cancelled when the view model is cleared.
        viewModelScope.launch {
            loader.postValue(Event(true))
            // The organisation sent with the request is the stored trainer id.
            val scheduleProgramRequest = ExploreScheduleProgramRequest(
                org = appPreference.trainerId, oid = oid, startDate = startDate
            )
            val scheduleMealPlan = scheduleRepository
                .scheduleMealPlan(
                    token, scheduleProgramRequest
                )
            // Errors are mapped exactly as in getMealPlanDetails: the JSON:API list first, then
            // the default message, then the dynamic messages, then an empty string.
            val result: Result<ExploreScheduleProgramResponse> = try {
                val response = scheduleMealPlan.await()
                if (response.isSuccessful) {
                    Result.Success(response.body(), response.code())
                } else {
                    val errorString = response.errorBody()?.source()?.readUtf8()
                    Timber.e(errorString)
                    // The error body may come in any of the known error formats
                    val moshi = Moshi.Builder().build()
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
                    val errorList = jsonApiError?.errorList
                    if (errorList != null) {
                        Result.Failure(
                            RequestException(
                                response.code(),
                                errorList.associate { (it.source?.parameter ?: "") to it.detail.capitalize() }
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
                if (!(e is UnknownHostException || e is SocketException || e is SocketTimeoutException ||
                            e is TimeoutException || e is ConnectException)
                ) {
                    Timber.tag("Network Request").e(e)
                }
                Result.Failure(e)
            }
            // Success only publishes the response and does not rebuild cells. A null body posts
            // nothing after loader false.
            if (result is Result.Success) {
                loader.postValue(Event(false))
                result.body?.let {
                    _scheduleMealPlanResponse.postValue(Event(DataState.Success(it)))
                }
            } else if (result is Result.Failure) {
                loader.postValue(Event(false))
                _scheduleMealPlanResponse.postValue(Event(result.toFailureDataState()))
            }
        }
    }

    /**
     * Only posts true to mDialogDatePickerLive. Opening the dialog and handling the chosen date
     * are left to whatever observes it.
     */
    fun openDatePicker() {
        mDialogDatePickerLive.postValue(Event(true))
    }
}
