/*
 * Loads the details of one explore program schedule, turns them into a flat list of display cells,
 * and books the program for the user. setExploreCell starts the chain: it fetches a Firebase ID
 * token, calls the explore repository, maps the HTTP result to success or a RequestException, and
 * passes the schedule to createCells, which fills mCellList and posts it. A mediator on
 * UserRepository.current rebuilds the cells whenever a successful user update arrives, because
 * several user flags shape the cells. enqueueScheduleProgram follows the same token-then-request
 * path and combines the picked week and day into a day offset. getWorkoutCells expands one day's
 * data into WorkoutCells.
 */
package com.seltafen.fitness.explore.viewmodel

import android.app.Application
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.DetailDescriptionCell
import com.seltafen.fitness.explore.cell.DetailImageBannerCell
import com.seltafen.fitness.explore.cell.DetailImageMetaCell
import com.seltafen.fitness.explore.cell.DetailTitleCell
import com.seltafen.fitness.explore.cell.ExploreItemCell
import com.seltafen.fitness.explore.cell.ScheduleDetailHeaderCell
import com.seltafen.fitness.explore.cell.ScheduleWorkoutInfoCell
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.modules.home.cell.homeActivity.WorkoutCell
import com.seltafen.fitness.modules.home.cell.homeActivity.toWorkoutModel
import com.seltafen.fitness.modules.profile.utils.DurationType
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.extension.localized
import com.seltafen.fitness.utils.ExploreUtil
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.api.repository.ScheduleRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.data.HomeCardViewType
import com.seltafen.repository.data.UserStateType
import com.seltafen.repository.data.WoMainButtonType
import com.seltafen.repository.model.explorehome.ExploreSchedule
import com.seltafen.repository.model.explorehome.ExploreScheduleProgramRequest
import com.seltafen.repository.model.explorehome.ExploreScheduleProgramResponse
import com.seltafen.repository.model.explorehome.ExploreScheduleResponse
import com.seltafen.repository.model.explorehome.ExploreScheduleWorkout
import com.seltafen.repository.model.explorehome.ExploreScheduleWorkoutData
import com.seltafen.repository.model.explorehome.descLocalized
import com.seltafen.repository.model.explorehome.titleLocalized
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.Moshi
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Holds mutable screen state (the cell list, the loaded schedule, the picked week and day) that
 * the build and booking methods read, so these fields must be set before the calls that use them.
 */
class ProgramScheduleDetailViewModel(
    val app: Application,
    val appPreference: AppPreference,
    val exploreRepository: HomeExploreRepository,
    val scheduleRepository: ScheduleRepository,
) :
    BaseScopeViewModel(app) {

    /**
     * Each request posts true when it starts and false on both its success and failure branches,
     * including a success with an empty body.
     */
    val loader = MutableLiveData<Event<Boolean>>()

    /**
     * The exposed property returns this same MutableLiveData, not a read-only view, and every
     * value is wrapped in Event and DataState.
     */
    private val _scheduleDetailResponse by lazy { MutableLiveData<Event<DataState<ExploreScheduleResponse>>>() }
    val mScheduleDetailResponseLive by lazy { _scheduleDetailResponse }

    private val _scheduleProgramResponse by lazy { MutableLiveData<Event<DataState<ExploreScheduleProgramResponse>>>() }
    val mScheduleProgramResponseLive by lazy { _scheduleProgramResponse }

    /**
     * Posts true after an auto-trial booking both on success and on failure, so observers learn
     * that the request finished but not how it ended.
     */
    private val _scheduleAutoTrialProgramResponse by lazy { MutableLiveData<Event<Boolean>>() }
    val mScheduleAutoTrialProgramResponse by lazy { _scheduleAutoTrialProgramResponse }

    /**
     * Rebuilt in place by createCells. The same list object is posted each time. When it is
     * non-empty, enqueueScheduleDetails treats it as already loaded.
     */
    var mCellList = mutableListOf<Cell>()
    val mCellListLive = MutableLiveData<Event<List<Cell>>>()

    val mUserProfileLive by lazy { _userProfileLive as LiveData<Event<Boolean>> }

    private val _userProfileLive: MediatorLiveData<Event<Boolean>> by lazy {
        MediatorLiveData()
    }
    /**
     * Set only after a successful detail load, so the user-profile observer can rebuild cells
     * without another request.
     */
    var mExploreSchedule: ExploreSchedule? = null
    var mExploreCell: ExploreItemCell? = null
    val mDialogDatePickerLive = MutableLiveData<Event<Boolean>>()
    val mDialogWeekdayPickerLive = MutableLiveData<Event<Boolean>>()

    var mPickedDate = ""
    /**
     * mPickedWeek and mPickedDay are 1-based. scheduleProgram turns them into dayOffset =
     * 7*(week-1)+(day-1); for example, week 3 day 5 gives 18.
     */
    var mPickedWeek = 1
    var mPickedDay = 1
    var isReschedule = false

    /**
     * Subscribing in init means that a user update arriving before the schedule loads only posts
     * the profile event, because mExploreSchedule is still null.
     */
    init {
        getUserDetail()
    }

    private fun getUserDetail() {
        // MediatorLiveData throws if a source is added again with a different observer, and each
        // call makes a new lambda, so the old registration is removed first.
        _userProfileLive.removeSource(UserRepository.current)
        _userProfileLive.addSource(UserRepository.current) { it ->
            if (it?.isSuccessful() == true) {
                // The week combining, day tags, minimum durations and lock flag all come from the
                // current user, so the cells are rebuilt when the user changes.
                mExploreSchedule?.let { createCells(it) }
                _userProfileLive.postValue(Event(true))
            }
        }
    }

    /**
     * Stores the cell first, because enqueueScheduleProgram later takes its default oid from
     * mExploreCell.
     */
    fun setExploreCell(cell: ExploreItemCell) {
        mExploreCell = cell
        enqueueScheduleDetails(cell.exploreId)
    }


    private fun enqueueScheduleDetails(id: String) {
        // A non-empty list re-posts the cached cells with no network call. A failed load leaves
        // the list empty, so a later call retries.
        if (mCellList.isEmpty()) {
            // getIdToken(false) returns the cached token unless it has expired. With no signed-in
            // user, or a null token, nothing is requested and no loader or response is posted.
            FirebaseAuth.getInstance().currentUser?.getIdToken(false)
                ?.addOnSuccessListener {
                    it?.token?.let { token ->
                        getScheduleDetails(id, token)
                    }
                }
        } else mCellListLive.postValue(Event(mCellList))
    }


    private fun getScheduleDetails(id: String, token: String) {
        launch {
            loader.postValue(Event(true))

            // With no current user, both extra query parameters are sent as null. An unknown user
            // type falls back to LEAD.
            val exploreApiQueries = UserRepository.currentUser?.getExploreApiQueries() ?: Pair(null, null)
            val deferred = exploreRepository.getScheduleDetails(
                token,
                appPreference.trainerId,
                id,
                UserRepository.currentUser?.userType()?.value ?: UserStateType.LEAD.value,
                exploreApiQueries.first,
                exploreApiQueries.second,
            )

            // A non-2xx body is tried against three error formats, and any parse exception yields
            // null. A JSON:API error list wins; otherwise the default message is used, then the
            // dynamic errors joined with commas, for example {"a":["x"],"b":["y"]} gives "x, y",
            // and finally an empty string under the "" key.
            val result: Result<ExploreScheduleResponse> = try {
                val response = deferred.await()
                if (response.isSuccessful) {
                    Result.Success(response.body(), response.code())
                } else {
                    // An OkHttp response body can be read only once, so the text is read here a
                    // single time and reused for all three parse attempts.
                    val errorBody = response.errorBody()?.source()?.readUtf8()
                    Timber.e(errorBody)
                    val moshi = Moshi.Builder().build()
                    val defaultMessage = try {
                        moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorBody)?.message
                    } catch (e: Exception) {
                        null
                    }
                    val dynamicMessage = try {
                        moshi.adapter(DynamicErrorResponse::class.java).fromJson(errorBody)
                            ?.errors?.values?.flatten()?.joinToString(", ")
                    } catch (e: Exception) {
                        null
                    }
                    val jsonApiError = try {
                        moshi.adapter(JsonApiErrorResponse::class.java).fromJson(errorBody)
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
                // Connectivity problems are expected and not logged
                if (e !is UnknownHostException && e !is SocketException && e !is SocketTimeoutException &&
                    e !is TimeoutException && e !is ConnectException
                ) {
                    Timber.tag("Network Request").e(e)
                }
                // Transport and other exceptions are wrapped as they are; toFailureDataState then
                // converts either kind of failure for observers.
                Result.Failure(e)
            }

            when (result) {
                is Result.Success -> {
                    loader.postValue(Event(false))
                    // A successful response with a null body hides the loader but posts nothing to
                    // the detail LiveData.
                    result.body?.let { it ->
                        it.program.data.values.forEach {
                            it.values.forEach {
                                it.main?.updateThumbnail()
                                it.other?.forEach { it.updateThumbnail() }
                            }
                        }
                        // Stored before createCells so the user observer can rebuild from the same
                        // schedule later.
                        mExploreSchedule = it.program
                        createCells(it.program)
                        _scheduleDetailResponse.postValue(Event(DataState.Success(it)))
                    }
                }
                is Result.Failure -> {
                    loader.postValue(Event(false))
                    _scheduleDetailResponse.postValue(Event(toFailureDataState(result)))
                }
            }
        }
    }

    /**
     * Cells are added in a fixed order: banner, title, length, workouts per week, minutes per
     * workout, description, then a header per week followed by its day cells. The list is cleared
     * first and posted once at the end.
     */
    private fun createCells(data: ExploreSchedule) {
        mCellList.clear()
        data.thumbnail?.let {
            mCellList.add(DetailImageBannerCell(it))
        }
        data.titleLocalized()?.let {
            mCellList.add(DetailTitleCell(it))
        }

        // Localized duration_text is preferred. The elvis falls back to the numeric duration only
        // when duration_text is null, since the let block otherwise returns a non-null Boolean.
        if (data.duration != null || data.duration_text != null) {
            val d1ExtraBold = ResourcesCompat.getFont(
                ExploreUtil.app as Context,
                R.font.montserratsemibold
            )
            data.duration_text?.let {

                val spannableString =
                    SpannableString(it.localized(data.duration_text_locales))
                d1ExtraBold?.let {
                    val customTypefaceSpan =
                        CustomTypefaceSpan(
                            "",
                            it
                        )
                    // The semibold span covers the first word only: "12 weeks" bolds "12" (0 to
                    // 2). Text with no space gets an empty 0 to 0 span.
                    spannableString.setSpan(
                        customTypefaceSpan,
                        0,
                        if (spannableString.indexOf(" ") != -1)
                            spannableString.indexOf(" ") else 0,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
                mCellList.add(
                    DetailImageMetaCell(
                        R.drawable.ic_calendar_dark,
                        spannableString, ExploreEntryType.WORKOUTS.value
                    )
                )
            } ?: data.duration?.let {
                val spannableString =
                    SpannableString(getDurationString(it, data.durationType ?: ""))
                d1ExtraBold?.let {
                    val customTypefaceSpan =
                        CustomTypefaceSpan(
                            "",
                            it
                        )
                    spannableString.setSpan(
                        customTypefaceSpan,
                        0,
                        if (spannableString.indexOf(" ") != -1)
                            spannableString.indexOf(" ") else 0,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
                mCellList.add(
                    DetailImageMetaCell(
                        R.drawable.ic_calendar_dark,
                        spannableString, ExploreEntryType.WORKOUTS.value
                    )
                )
            }
        }

        // Builds the bold count. Min 3 and max 5 give "3-5", min 3 and max 3 give "3", min 0 and
        // max 4 give "4", and min 0 with max null gives "", so only " workouts / week" remains and
        // the span is empty.
        if (data.min_wo_week != null || data.max_wo_week != null) {
            var text = ""
            if (data.min_wo_week != null && data.min_wo_week != 0) text =
                "$text${data.min_wo_week ?: ""}"

            if (data.max_wo_week != null && data.min_wo_week != data.max_wo_week)
                text = "$text${if (text.isEmpty()) "" else "-"}${data.max_wo_week ?: ""}"

            val spannableString = SpannableString("$text ${app.getString(R.string.workouts)} / ${app.getString(R.string.week)}")
            val d1ExtraBold = ResourcesCompat.getFont(ExploreUtil.app as Context, R.font.montserratsemibold)
            d1ExtraBold?.let {
                val customTypefaceSpan = CustomTypefaceSpan("", it)
                spannableString.setSpan(customTypefaceSpan, 0, text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
            mCellList.add(
                DetailImageMetaCell(
                    R.drawable.ic_profile_trainer, spannableString,
                    ExploreEntryType.WORKOUTS.value
                )
            )
        }

        // mainDuration is compared with the raw stored values before they are divided by 60 for
        // display, so it must use the same unit.
        val mainDuration = UserRepository.currentUser?.getExploreMainWorkoutDuration()
        if (data.min_wo_duration != null || data.max_wo_duration != null) {
            var text = ""
            // A null minimum passes this check, since null != 0, but then adds "". With min 1200,
            // max 2400 and mainDuration 900 the text is "20-40". With mainDuration 1500 the
            // minimum is dropped and the text is "40". A minimum under 60 divides to 0 and is
            // skipped.
            if (data.min_wo_duration?.div(60) != 0)
                text = "$text${if((data.min_wo_duration?:0) >= (mainDuration ?: 0)) (data.min_wo_duration?.div(60)
                    ?: "") else ""}"

            // The maximum is added when it differs from the minimum, or when the minimum was
            // dropped, so equal values still show one number.
            if (data.max_wo_duration != null && (data.min_wo_duration != data.max_wo_duration || text.isEmpty()))
                text = "$text${if (text.isEmpty()) "" else "-"}${data.max_wo_duration?.div(60)
                    ?: ""}"

            val spannableString = SpannableString("$text ${app.getString(R.string.mins)} / ${app.getString(R.string.workout)}")
            val d1ExtraBold = ResourcesCompat.getFont(ExploreUtil.app as Context, R.font.montserratsemibold)
            d1ExtraBold?.let {
                val customTypefaceSpan = CustomTypefaceSpan("", it)
                spannableString.setSpan(customTypefaceSpan, 0, text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
            mCellList.add(
                DetailImageMetaCell(
                    R.drawable.ic_timer_start, spannableString,
                    ExploreEntryType.WORKOUTS.value
                )
            )
        }

        data.descLocalized()?.let {
            mCellList.add(DetailDescriptionCell(it))
        }

        // Keys such as "w10" are parsed to numbers so that week 10 sorts after week 2. A key that
        // does not parse becomes 0 and is later looked up as "w0".
        val sortedWeeks = data.data.keys
            .map { it.replace("w", "").toIntOrNull() ?: 0 }
            .sorted()
        // Holds the weeks already covered by a combined header, so they get no header or cells of
        // their own.
        val displayedWeeks = mutableSetOf<Int>()

        for (weekNo in sortedWeeks) {
            if (weekNo in displayedWeeks) continue
            var weeks = mutableSetOf<Int>()
            if(UserRepository.currentUser?.isScheduleWeekCombineEnabled() == true) {
                // Identical consecutive weeks share one header
                verifyNextWeek(data, weekNo,weeks)
                displayedWeeks.addAll(weeks)
                if(weeks.size == 1) {
                    mCellList.add(ScheduleDetailHeaderCell("${app.getString(R.string.weekTitle)} $weekNo"))
                } else {
                    mCellList.add(ScheduleDetailHeaderCell("${app.getString(R.string.weekTitle)} ${weeks.firstOrNull()} - ${weeks.lastOrNull()}"))
                }
            }
            else {
                mCellList.add(ScheduleDetailHeaderCell("${app.getString(R.string.weekTitle)} $weekNo"))
            }
            // Only the first week of a combined range gets day cells, and they are tagged with
            // that week's number.
            createWorkoutCell(data.data["w${weekNo}"], weekNo)
        }

        mCellListLive.postValue(Event(mCellList))
    }

    // Collects the given week and every following week with the same day schedule
    private fun verifyNextWeek(
        data: ExploreSchedule,
        weekNo: Int,
        weekList: MutableSet<Int>
    ) : MutableSet<Int> {
        // Returns the same set it was given. It recurses once per matching following week and
        // stops at the first missing or different week.
        weekList.add(weekNo)
        if (data.data["w${weekNo + 1}"] != null) {
            val currentSchedule = data.data["w${weekNo}"]
            val nextSchedule = data.data["w${weekNo + 1}"]
            // Weeks match only when they have the same day keys and every day's workout data is
            // equal under !=. The first differing day returns at once.
            if (currentSchedule?.keys?.sorted() == nextSchedule?.keys?.sorted()) {
                currentSchedule?.keys?.sorted()?.forEach { key ->
                    if (currentSchedule[key] != nextSchedule?.get(key)) {
                        return weekList
                    }
                }
                // The recursive call adds weekNo + 1 again, which a set ignores.
                weekList.add(weekNo + 1)
                verifyNextWeek(data, weekNo + 1,weekList)
            }
        }
        return weekList
    }

    private fun createWorkoutCell(data: Map<String, ExploreScheduleWorkoutData>?, weekNo: Int) {
        // With no current user, day tags are off and the numbering is per week.
        val isDayTagEnabled = UserRepository.currentUser?.isScheduleDayTagEnabled() ?: false
        val isDayTagContinuous = UserRepository.currentUser?.isScheduleDayTagContinuous() ?: false
        val mainDuration = UserRepository.currentUser?.getExploreMainWorkoutDuration()
        data?.keys
            ?.map { it.replace("d", "").toIntOrNull() ?: 0 }
            ?.sorted()
            ?.forEach { dayNo ->
                val actualDayNo = if (isDayTagContinuous) ((weekNo - 1) * 7) + dayNo else dayNo
                val dayTag = if (isDayTagEnabled) {
                    app.getString(R.string.dayTitle) + " " + actualDayNo
                } else ""
                val dayKey = "d${dayNo}"
                // Days with no main workout, and rest days matched by workout id, add no cell.
                // return@let leaves only that day's block, and other workouts never get their own
                // cell here.
                data[dayKey]?.let { daily ->
                    daily.main?.let { mainWorkout ->
                        if (mainWorkout.id == HomeDataUtils.WorkoutTypes.REST.value) return@let

                        // The dayKey, for example "d3", is passed as the parameter named
                        // actualDayNo.
                        val title = getDurationBaseTitle(mainDuration, mainWorkout, data, dayKey)

                        // A null w_opt counts as not optional.
                        val isOptional = daily.w_opt == true
                        // Each cell carries the whole day's workout data and the week number,
                        // alongside the display text and lock flag.
                        mCellList.add(
                            ScheduleWorkoutInfoCell(
                                dayTag,
                                title,
                                ExploreUtil.getSubTitleTextWorkout(mainWorkout, isOptional),
                                mainWorkout.thumbnail,
                                UserRepository.currentUser?.isExploreLocked() ?: false,
                                data[dayKey],
                                weekNo
                            )
                        )
                    }
                }
            }
    }

    // A main workout shorter than the preferred duration takes the title of the first long enough other workout
    private fun getDurationBaseTitle(
        mainDuration: Int?,
        mainWorkout: ExploreScheduleWorkout,
        data: Map<String, ExploreScheduleWorkoutData>,
        actualDayNo: String
    ): String? {
        // With no preferred duration the main title is used unchanged.
        if(mainDuration == null) return mainWorkout.title
        return if((mainWorkout.duration?:0) < mainDuration) {
            var title = ""
            // Null durations count as 0. With mainDuration 1800, main 1200 and others [900 "A",
            // 2400 "B"], the title is "B". If no other workout qualifies, or the chosen one has no
            // title, the main title is used, or "" if that is null too.
            for (other in data[actualDayNo]?.other ?: emptyList()) {
                if((other.duration?:0) < mainDuration) continue
                title = other.title?:""
                break
            }
            data[actualDayNo]?.other?.forEach {

            }
            if(title.isEmpty()) title = mainWorkout.title?:""
            title
        }
        else mainWorkout.title
    }

    /**
     * Duration is a day count. WEEK uses integer division by 7, so 20 gives 2 weeks. MONTH divides
     * by 30: 365 gives 12 months, shown as 1 year, and 60 gives 2 months. Under 30 days, months is
     * 0, which passes the %12 check and gives the year plural with 0.
     */
    private fun getDurationString(duration: Int, durationType: String): String {
        return when (durationType) {
            DurationType.DAYS.value -> {
                app.resources.getQuantityString(
                    R.plurals.day_data_plurals,
                    duration,
                    duration.toString()
                )
            }
            DurationType.WEEK.value -> {
                app.resources.getQuantityString(
                    R.plurals.week_data_plurals,
                    duration / 7,
                    (duration / 7).toString()
                )
            }
            DurationType.MONTH.value -> {
                val months = duration / 30
                if (months % 12 == 0) {
                    app.resources.getQuantityString(
                        R.plurals.year_data_plurals,
                        months / 12,
                        (months / 12).toString()
                    )
                } else {
                    app.resources.getQuantityString(
                        R.plurals.month_data_plurals,
                        months,
                        months.toString()
                    )
                }
            }
            else -> {
                "$duration $durationType"
            }
        }
    }

    /**
     * oid defaults to the loaded explore cell's id, or "" if none is set. As with the detail load,
     * no signed-in user or token means no request and no events.
     */
    fun enqueueScheduleProgram(
        oid: String = mExploreCell?.exploreId ?: "",
        startDate: String,
        isAutoTrialSchedule: Boolean = false,
    ) {
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)
            ?.addOnSuccessListener {
                it?.token?.let { token ->
                    scheduleProgram(token, oid, startDate,isAutoTrialSchedule)
                }
            }
    }

    /**
     * This runs in viewModelScope, unlike the detail load, which uses the base class's launch.
     */
    private fun scheduleProgram(token: String, oid: String, startDate: String,isAutoTrialSchedule: Boolean = false) {
        viewModelScope.launch {

            loader.postValue(Event(true))

            val deferred = scheduleRepository.scheduleProgram(
                token,
                ExploreScheduleProgramRequest(
                    appPreference.trainerId,
                    oid, startDate,
                    weekDay = Calendar.getInstance(Locale.getDefault()).get(
                        Calendar.DAY_OF_WEEK),
                    isAutoTrialSchedule=isAutoTrialSchedule,
                    dayOffset = if(isAutoTrialSchedule) null else 7 * (mPickedWeek-1) + (mPickedDay-1)
                )
            )

            // Errors map exactly as in getScheduleDetails: JSON:API list first, then the default
            // or dynamic message.
            val result: Result<ExploreScheduleProgramResponse> = try {
                val response = deferred.await()
                if (response.isSuccessful) {
                    Result.Success(response.body(), response.code())
                } else {
                    val errorBody = response.errorBody()?.source()?.readUtf8()
                    Timber.e(errorBody)
                    val moshi = Moshi.Builder().build()
                    val defaultMessage = try {
                        moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorBody)?.message
                    } catch (e: Exception) {
                        null
                    }
                    val dynamicMessage = try {
                        moshi.adapter(DynamicErrorResponse::class.java).fromJson(errorBody)
                            ?.errors?.values?.flatten()?.joinToString(", ")
                    } catch (e: Exception) {
                        null
                    }
                    val jsonApiError = try {
                        moshi.adapter(JsonApiErrorResponse::class.java).fromJson(errorBody)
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
                // Connectivity problems are expected and not logged
                if (e !is UnknownHostException && e !is SocketException && e !is SocketTimeoutException &&
                    e !is TimeoutException && e !is ConnectException
                ) {
                    Timber.tag("Network Request").e(e)
                }
                Result.Failure(e)
            }

            when (result) {
                is Result.Success -> {
                    loader.postValue(Event(false))
                    // A success with a null body posts nothing to either LiveData.
                    result.body?.let {

                        if (isAutoTrialSchedule) {
                            _scheduleAutoTrialProgramResponse.postValue(Event(true))
                        } else {
                            _scheduleProgramResponse.postValue(Event(DataState.Success(it)))
                        }

                    }
                }
                is Result.Failure -> {
                    loader.postValue(Event(false))
                    if (isAutoTrialSchedule) {
                        _scheduleAutoTrialProgramResponse.postValue(Event(true))
                    } else {
                        _scheduleProgramResponse.postValue(Event(toFailureDataState(result)))
                    }
                }
            }
        }
    }

    /**
     * Builds the workout cards for one day. When there is no current user, unwrapping defaults to
     * on. The mainWoBtn setting from the trainer config decides whether the main workout joins its
     * alternates list.
     */
    fun getWorkoutCells(data: ExploreScheduleWorkoutData): ArrayList<WorkoutCell> {
        val workoutCells = ArrayList<WorkoutCell>()
        val shouldUnwrap = UserRepository.currentUser?.shouldExploreUnwrapAlts() ?: true
        val mainWoBtn =
            TrainerRepository.trainer?.trainer?.workoutConfig?.mainWoBtn
        val woMainButtonType = WoMainButtonType.from(mainWoBtn)
        val isOptional = data.w_opt == true

        data.main?.let {

            // Unwrapping happens only when the main workout has alternates, the flag is on and the
            // day has no other workouts. Then the main workout and each alternate become separate
            // cells.
            val unwrap = (it.alternates?.isNotEmpty() == true && shouldUnwrap) &&
                    data.other.isNullOrEmpty()

            val mainWorkoutItem = it.toWorkoutModel()
            // The day's optional flag is copied onto every model built here: the main workout,
            // other workouts and all alternates.
            mainWorkoutItem.workout?.optional = isOptional

            if (unwrap) {
                workoutCells.add(WorkoutCell(mainWorkoutItem))
                it.alternates?.forEach { alternate ->
                    val workoutModel = alternate.toWorkoutModel()
                    workoutModel.workout?.optional = isOptional
                    workoutCells.add(WorkoutCell(workoutModel))
                }
            } else {
                // Null alternates stay null. In TILE mode a non-empty list gets the main workout
                // inserted at index 0 when it has a localized alt name, or when it has none but is
                // a single video.
                val alternateDuplicate = it.alternates?.map { it.toWorkoutModel() }
                    ?.onEach { alt -> alt.workout?.optional = isOptional }?.toMutableList()
                    ?.apply {
                        if (this.isNotEmpty() && woMainButtonType == WoMainButtonType.TILE) {
                            if (mainWorkoutItem.workout?.altNameLocalized.isNullOrEmpty()) {
                                if (mainWorkoutItem.workout?.isSingleVideo == true) {
                                    this.add(0, mainWorkoutItem)
                                }
                            } else {
                                this.add(0, mainWorkoutItem)
                            }
                        }
                    }

                workoutCells.add(
                    WorkoutCell(
                        workout = mainWorkoutItem,
                        altWorkouts = alternateDuplicate,
                        viewType = TrainerRepository.trainer?.trainer?.workoutConfig?.viewMoreType ?: HomeCardViewType.NO_VIEW_ALL.v,
                        woMainButtonType = woMainButtonType)
                )
            }
        }

        // Other workouts are never unwrapped. Each becomes one cell, grouped with its alternates
        // by the same TILE rule as the main workout.
        data.other?.forEach {
            val otherWorkoutItem = it.toWorkoutModel()
            otherWorkoutItem.workout?.optional = isOptional

            val alternateDuplicate = it.alternates?.map { it.toWorkoutModel() }
                ?.onEach { it.workout?.optional = isOptional }
                ?.toMutableList()?.apply {
                    if (this.isNotEmpty() && woMainButtonType == WoMainButtonType.TILE) {
                        if (otherWorkoutItem.workout?.altNameLocalized.isNullOrEmpty()) {
                            if (otherWorkoutItem.workout?.isSingleVideo == true) {
                                this.add(0, otherWorkoutItem)
                            }
                        } else {
                            this.add(0, otherWorkoutItem)
                        }
                    }
                }

            workoutCells.add(
                WorkoutCell(
                    workout = otherWorkoutItem,
                    altWorkouts = alternateDuplicate,
                    viewType = TrainerRepository.trainer?.trainer?.workoutConfig?.viewMoreType ?: HomeCardViewType.NO_VIEW_ALL.v,
                    woMainButtonType = woMainButtonType)
            )
        }
        return workoutCells
    }

    fun openDatePicker() {
        // openDatePicker and openWeekdayDatePicker only post events; the dialogs are shown by
        // whatever observes these LiveData.
        mDialogDatePickerLive.postValue(Event(true))
    }

    fun openWeekdayDatePicker() {
        mDialogWeekdayPickerLive.postValue(Event(true))
    }

}
