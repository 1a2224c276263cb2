/*
 * Turns a meal-schedule explore entry into a list of display cells, and lets the user book that
 * schedule starting on a chosen date. setExploreCell gets a Firebase ID token, fetches the
 * schedule details, keeps the returned schedule, and calls createCells. createCells fills the
 * shared mCellList and posts it through mCellListLive. Whenever the current user changes,
 * createCells runs again, because several cells depend on user flags. enqueueScheduleProgram posts
 * a booking request built from the picked week and day, then reports the outcome through either
 * the normal or the auto-trial LiveData.
 */
package com.seltafen.fitness.explore.viewmodel

import android.app.Application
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
import com.seltafen.fitness.explore.cell.ScheduleDetailMadeByCell
import com.seltafen.fitness.explore.cell.ScheduleMealInfoCell
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.modules.profile.utils.DurationType
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.extension.toCommaReadableValue
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.support.model.toFailureDataState
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.extension.localized
import com.seltafen.fitness.utils.ExploreUtil
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.api.repository.ScheduleRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.data.UserStateType
import com.seltafen.repository.model.explorehome.ExploreMealSchedule
import com.seltafen.repository.model.explorehome.ExploreMealScheduleResponse
import com.seltafen.repository.model.explorehome.ExploreScheduleMealData
import com.seltafen.repository.model.explorehome.ExploreScheduleProgramRequest
import com.seltafen.repository.model.explorehome.ExploreScheduleProgramResponse
import com.seltafen.repository.model.explorehome.descLocalized
import com.seltafen.repository.model.explorehome.getWeekdayAlignValue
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
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Shares one mutable cell list between the detail-fetch path and the user-change path. Both read
 * the user's flags from UserRepository.currentUser each time they build cells.
 */
class MealScheduleDetailViewModel(
    val app: Application,
    val appPreference: AppPreference,
    val exploreRepository: HomeExploreRepository,
    val scheduleRepository: ScheduleRepository
) :
    BaseScopeViewModel(app) {

    /**
     * Posts true when a request starts and false once it ends in success or failure. Each value is
     * wrapped in an Event.
     */
    val loader = MutableLiveData<Event<Boolean>>()
    /**
     * Set by setExploreCell. Its exploreId is the default oid that enqueueScheduleProgram books.
     */
    var mExploreCell: ExploreItemCell? = null
    /**
     * Lazy backing field for the detail result. Both success and failure reach the UI here as
     * DataState values.
     */
    private val _scheduleDetailResponse by lazy { MutableLiveData<Event<DataState<ExploreMealScheduleResponse>>>() }
    val mScheduleDetailResponseLive by lazy { _scheduleDetailResponse }
    /**
     * Result of a non-trial booking. Auto-trial bookings report through a separate LiveData
     * instead.
     */
    private val _scheduleMealResponse by lazy { MutableLiveData<Event<DataState<ExploreScheduleProgramResponse>>>() }
    val mScheduleMealResponseLive by lazy { _scheduleMealResponse }

    /**
     * Auto-trial bookings post true here after success and after failure alike, so observers learn
     * only that the request finished.
     */
    private val _scheduleAutoTrialProgramResponse by lazy { MutableLiveData<Event<Boolean>>() }
    val mScheduleAutoTrialProgramResponse by lazy { _scheduleAutoTrialProgramResponse }
    var isReschedule: Boolean = false
    /**
     * Built only by createCells, which clears it first. The same list instance is posted to
     * mCellListLive, so later edits change what observers already hold.
     */
    var mCellList: MutableList<Cell> = mutableListOf()
    val mCellListLive = MutableLiveData<Event<List<Cell>>>()
    /**
     * Stays null until the first successful detail fetch. Until then, user changes and
     * createMealCell cannot rebuild or align anything.
     */
    var mExploreSchedule: ExploreMealSchedule? = null
    /**
     * MediatorLiveData only observes its sources while it has an active observer, so the UI must
     * observe mUserProfileLive for user changes to rebuild the cells.
     */
    private val _userProfileLive by lazy {
        MediatorLiveData<Event<Boolean>>()
    }

    val mUserProfileLive: LiveData<Event<Boolean>> by lazy { _userProfileLive }
    /**
     * Both picker LiveData objects only signal the UI to open a dialog. The picked values come
     * back through mPickedDate, mPickedWeek and mPickedDay.
     */
    val mDialogDatePickerLive = MutableLiveData<Event<Boolean>>()

    val mDialogWeekdayPickerLive = MutableLiveData<Event<Boolean>>()

    /**
     * Registers the user-profile source as soon as the ViewModel is created, before any schedule
     * has loaded.
     */
    init {
        getUserDetail()
    }

    /**
     * Rebuilds the cells whenever UserRepository.current reports success. The week-combine,
     * day-tag and lock flags read in createCells and createMealCell come from the current user.
     */
    private fun getUserDetail() {
        // Removing the source before adding it means a repeated call never registers a second
        // observer on the same source.
        _userProfileLive.removeSource(UserRepository.current)
        _userProfileLive.addSource(UserRepository.current) {
            if (it?.isSuccessful == true) {
                // Before the first detail fetch succeeds, mExploreSchedule is null, so only the
                // Event(true) is posted.
                mExploreSchedule?.let { it1 -> createCells(it1) }
                _userProfileLive.postValue(Event(true))
            }
        }
    }

    /**
     * Entry point for the screen. The cell must be set before enqueueScheduleProgram runs, or its
     * default oid falls back to "".
     */
    fun setExploreCell(cell: ExploreItemCell) {
        mExploreCell = cell
        enqueueScheduleDetails(cell.exploreId)
    }

    /**
     * Skips the network when cells already exist and just re-posts them. On a repeat call,
     * observers then get the cached list without another fetch.
     */
    private fun enqueueScheduleDetails(id: String) {
        if (mCellList.isEmpty()) {
            // Passing false to getIdToken asks for a cached token rather than a forced refresh. If
            // no user is signed in or the token is null, nothing happens at all, and the loader is
            // never shown.
            FirebaseAuth.getInstance().currentUser?.getIdToken(false)
                ?.addOnSuccessListener { result ->
                    result.token?.let {
                        getScheduleDetails(
                            id,
                            it
                        )
                    }
                }
        } else {
            mCellListLive.postValue(Event(mCellList))
        }
    }

    /**
     * Fetches the details, turns an error body into a RequestException or a thrown exception into
     * a Failure, then posts a DataState and builds the cells on success.
     */
    private fun getScheduleDetails(id: String, token: String) {


        launch {

            loader.postValue(Event(true))
            // Falls back to LEAD when there is no current user, and the two explore query values
            // become null.
            val userType = UserRepository.currentUser?.userType() ?: UserStateType.LEAD
            val (preference, preferenceMasterId) = UserRepository.currentUser?.getExploreApiQueries()
                ?: Pair(
                    null,
                    null
                )
            val mApiService =
                exploreRepository.getMealScheduleDetails(
                    token,
                    appPreference.trainerId,
                    id,
                    userType.value,
                    preference,
                    preferenceMasterId
                )
            // Every path below produces a Result. Network exceptions are caught and end in Failure
            // instead of leaving the coroutine.
            val mResult = try {
                val response = mApiService.await()
                if (response.isSuccessful) {
                    Result.Success(response.body(), response.code())
                } else {
                    // The error body is read once as UTF-8 and reused by all three Moshi adapters
                    // below.
                    val errorBodyString = response.errorBody()?.source()?.readUtf8()
                    Timber.e(errorBodyString)
                    var message: String? = null
                    var apiMessage: String? = null
                    var error: JsonApiErrorResponse? = null

                    val moshiMessage = Moshi.Builder().build();

                    val adapterMessageResponse =
                        moshiMessage.adapter(DefaultErrorResponse::class.java)
                    // Each parse attempt is independent and swallows its own exception, so a body
                    // that matches none of the shapes leaves all three values null.
                    try {
                        message =
                            adapterMessageResponse.fromJson(errorBodyString)?.message
                    } catch (e: Exception) {
                    }

                    val adapterDynamicResponse =
                        moshiMessage.adapter(DynamicErrorResponse::class.java)
                    // The DynamicErrorResponse shape maps keys to lists of messages. All the lists
                    // are flattened into one comma-separated string, for example
                    // {"a":["x"],"b":["y","z"]} gives "x, y, z".
                    try {
                        val dynamicErrorResponse =
                            adapterDynamicResponse.fromJson(errorBodyString)
                        apiMessage = dynamicErrorResponse!!.errors.values.flatten()
                            .joinToString(", ")
                    } catch (e: Exception) {
                    }

                    val adapter = moshiMessage.adapter(JsonApiErrorResponse::class.java)
                    try {
                        error = adapter.fromJson(errorBodyString)
                    } catch (e: Exception) {
                    }

                    // A JSON:API error list takes priority. Each entry becomes parameter to
                    // capitalized detail, entries without a source parameter share the key "", and
                    // on duplicate keys the later entry wins.
                    error?.errorList?.let { errorList ->
                        Result.Failure(
                            RequestException(
                                response.code(), mutableMapOf<String, String>().apply {
                                    errorList.forEach { errorResponse ->
                                        put(
                                            errorResponse.source?.parameter ?: "",
                                            errorResponse.detail.capitalize()
                                        )
                                    }
                                }
                            )
                        )
                    } ?: run {
                        // Otherwise the plain message wins over the joined dynamic messages. If
                        // neither parsed, the failure carries an empty message under the key "".
                        val errorMessage = message ?: apiMessage
                        Result.Failure(
                            RequestException(
                                response.code(),
                                mapOf("" to (errorMessage ?: ""))
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Connectivity and timeout exceptions are common on mobile, so only other
                // exceptions are logged. Either way the result is a Failure.
                if (e is UnknownHostException ||
                    e is SocketException ||
                    e is SocketTimeoutException ||
                    e is TimeoutException ||
                    e is ConnectException
                ) {
                    // ignore to avoid logs
                } else {
                    Timber.tag("Network Request").e(e)
                }
                Result.Failure(e)
            }

            // A success with a null body posts nothing beyond hiding the loader.
            when (mResult) {
                is Result.Success -> {
                    loader.postValue(Event(false))

                    mResult.body?.let {
                        // Updates each day's main-meal thumbnail before the schedule is stored, so
                        // the cells built below see the updated values.
                        for ((newWeekKey, weekData) in it.mealProgram.data) {
                            for ((newDayKey, meal) in weekData) {
                                meal.main?.updateThumbnail()
                            }
                        }
                        // The schedule is stored before createCells, because createMealCell reads
                        // mExploreSchedule for weekday alignment.
                        mExploreSchedule = it.mealProgram
                        createCells(it.mealProgram)
                        _scheduleDetailResponse.postValue(Event(DataState.Success(it)))
                    }
                }
                is Result.Failure -> {
                    loader.postValue(Event(false))
                    _scheduleDetailResponse.postValue(
                        Event(
                            mResult.toFailureDataState()
                        )
                    )
                } else -> {}
            }
        }
    }

    /**
     * Builds the cells in a fixed order: banner, title, creator, duration, calories, description,
     * then a header and meal cells for each week or group of weeks. Ends by posting the list.
     */
    private fun createCells(data: ExploreMealSchedule) {
        // Clearing first lets a rebuild triggered by a user change replace the cells instead of
        // appending duplicates.
        mCellList.clear()
        data?.let {
            it.thumbnail?.let {
                mCellList.add(DetailImageBannerCell(it))
            }
            data.titleLocalized()?.let {
                mCellList.add(DetailTitleCell(it))
            }
            data.madeby?.let {
                mCellList.add(ScheduleDetailMadeByCell(it))
            }
            // Only one duration cell is added: duration_text takes precedence, and the numeric
            // duration is used only when no text was added.
            if (data.duration != null || data.duration_text != null) {

                val boldFont = ResourcesCompat.getFont(
                    ExploreUtil.app, R.font.montserratsemibold
                )
                var isDataAdded = false
                // The text is localized with duration_text_locales before styling.
                data.duration_text?.let {
                    isDataAdded = true
                    val durationText: SpannableString =
                        SpannableString(it.localized(data.duration_text_locales))
                    boldFont?.let {
                        // The span covers index 0 up to the first space. "12 weeks" bolds "12".
                        // Text without a space gets an empty 0..0 span, so nothing is bolded.
                        val span = CustomTypefaceSpan("", boldFont)
                        // Bold the text up to the first space
                        durationText.setSpan(
                            span,
                            0,
                            if (durationText.indexOf(" ") != -1) durationText.indexOf(
                                " "
                            ) else 0,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }
                    mCellList.add(
                        DetailImageMetaCell(
                            R.drawable.ic_calendar_dark,
                            durationText, ExploreEntryType.MEAL_PLANS.value
                        )
                    )
                }
                data.duration?.let {

                    // getDurationString turns the number into plural text. A null durationType is
                    // passed as "", which matches none of the known types and gives "<number> " as
                    // a plain fallback.
                    if (!isDataAdded) {
                        var durationText: SpannableString = SpannableString(
                            getDurationString(it, data.durationType ?: "")
                        )


                        boldFont?.let {
                            val span = CustomTypefaceSpan("", boldFont)
                            // Bold the text up to the first space
                            durationText.setSpan(
                                span,
                                0,
                                if (durationText.indexOf(" ") != -1) durationText.indexOf(" ")
                                else 0,
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                        }
                        mCellList.add(
                            DetailImageMetaCell(
                                R.drawable.ic_calendar_dark,
                                durationText,
                                ExploreEntryType.MEAL_PLANS.value
                            )
                        )
                    }
                }
            }
            // Calorie bounds are rounded to whole numbers. A range is shown only when they differ:
            // 1200.4 and 1800 give "1200-1800" before number formatting, while equal bounds show
            // one value.
            var minCalories: Int? = null
            var maxCalories: Int? = null
            if (data?.min_ml_calories != null) {
                minCalories = data.min_ml_calories?.roundToInt()
            }
            if (data?.max_ml_calories != null) {
                maxCalories = data.max_ml_calories?.roundToInt()
            }
            if (minCalories != null || maxCalories != null) {
                var metaText = ""
                minCalories?.let {
                    metaText = it.toCommaReadableValue() ?: ""
                }
                // When only the maximum exists, metaText starts empty, so no leading dash is
                // added.
                if (maxCalories != null && minCalories != maxCalories) {
                    metaText += (if (metaText.isEmpty()) "" else "-") + (maxCalories?.toCommaReadableValue()
                        ?: "")
                }
                val unitText =
                    "${app.resources.getString(R.string.calories)} / ${app.resources.getString(R.string.day)}"

                val drawable = R.drawable.ic_nutrition_meal;

                // Create a SpannableString from the text
                var durationText: SpannableString =
                    SpannableString("$metaText $unitText")

                val boldFont = ResourcesCompat.getFont(
                    ExploreUtil.app, R.font.montserratsemibold
                )
                // The bold span covers exactly metaText's length, so only the number part is bold
                // and the calories per day unit text is not.
                boldFont?.let {
                    val span = CustomTypefaceSpan("", boldFont)
                    // Bold the calorie value
                    durationText.setSpan(
                        span,
                        0,
                        metaText.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
                mCellList.add(
                    DetailImageMetaCell(drawable, durationText, ExploreEntryType.MEAL_PLANS.value)
                )
            }
            // An empty localized description adds no cell.
            data.descLocalized()?.let {
                if (it.isNotEmpty()) {
                    mCellList.add(DetailDescriptionCell(it))
                }
            }


            val weeks = data.data
            // Week keys like "w3" become 3 and are sorted numerically, so "w10" comes after "w2".
            // A key that does not parse becomes 0, and its lookup as "w0" below then finds no
            // data.
            val weeksList =
                weeks.keys.map { it.replace("w", "").toIntOrNull() ?: 0 }
                    .sorted().toMutableList()
            // Holds the weeks already folded into an earlier combined header, so they are skipped
            // instead of getting their own header.
            val weekSet = mutableSetOf<Int>()
            for (newWeekKey in weeksList) {

                if (weekSet.contains(newWeekKey)) {
                    continue
                }
                // With week combining on, a run of identical consecutive weeks gets one header
                // such as "Week 1 - 3" (using the weekTitle string). Only the first week of the
                // run gets meal cells, and they carry that week's number.
                if (UserRepository.currentUser?.isScheduleWeekCombineEnabled() == true) {
                    val weekList = mutableSetOf<Int>()
                    verifyNextWeek(data, newWeekKey, weekList)
                    weekSet.addAll(weekList)
                    // A run of one week keeps the single-number header. The set keeps insertion
                    // order, so firstOrNull and lastOrNull are the first and last weeks of the
                    // run.
                    if (weekList.size == 1) {
                        mCellList.add(
                            ScheduleDetailHeaderCell(
                                app.getString(R.string.weekTitle) + " " + newWeekKey
                            )
                        )
                    } else {
                        mCellList.add(
                            ScheduleDetailHeaderCell(
                                app.getString(R.string.weekTitle) + " " + weekList.firstOrNull() + " - " + weekList.lastOrNull()
                            )
                        )
                    }
                } else {
                    mCellList.add(
                        ScheduleDetailHeaderCell(
                            app.getString(R.string.weekTitle) + " " + newWeekKey
                        )
                    )
                }
                // Looks the week back up by rebuilding the key from its number. A week key padded
                // like "w01" would parse to 1 but not be found again.
                val weekData = weeks["w$newWeekKey"]
                createMealCell(weekData, newWeekKey)
            }
            mCellListLive.postValue(Event(mCellList))
        }
    }

    // Collects the following weeks whose days and meals are identical to this one
    private fun verifyNextWeek(
        data: ExploreMealSchedule,
        newWeekKey: Int,
        weekList: MutableSet<Int>
    ): MutableSet<Int> {
        // The current week is always part of the run, so a week with no identical follower returns
        // a set of one.
        weekList.add(newWeekKey)

        val weeks = data.data
        // Stops the run as soon as the next week number is missing, so a gap like w1 then w3 ends
        // the run at 1.
        if (weeks["w" + (newWeekKey + 1)] != null) {
            val currentWeekData = weeks["w$newWeekKey"]
            val nextWeekData = weeks["w${newWeekKey + 1}"]
            val currentWeekDaysList = currentWeekData?.keys?.sorted()
            val nextWeekDaysList = nextWeekData?.keys?.sorted()
            // Both weeks must have the same sorted day keys. Each day's meal is then compared by
            // equality, and any difference returns the run collected so far.
            if (currentWeekDaysList == nextWeekDaysList) {
                currentWeekData?.keys?.sorted()?.forEachIndexed { index, newDayKey ->
                    if (currentWeekData[newDayKey] != nextWeekData?.get(newDayKey)) {
                        return weekList
                    }
                }

                // Adds the next week and recurses from it. For w1, w2 and w3 all identical and w4
                // different, the result is {1, 2, 3}.
                weekList.add(newWeekKey + 1)
                verifyNextWeek(data, newWeekKey + 1, weekList)
            }

        }
        return weekList
    }

    /**
     * Adds one meal cell per day of the week, in numeric day order. The label comes from the
     * user's day-tag settings and the schedule's weekday alignment.
     */
    private fun createMealCell(data: Map<String, ExploreScheduleMealData>?, weekNo: Int) {
        val alignedWeekday = mExploreSchedule?.getWeekdayAlignValue()
        val isDayEnable = UserRepository.currentUser?.isScheduleDayTagEnabled() == true
        val isContinuesDayEnable = UserRepository.currentUser?.isScheduleDayTagContinuous() == true
        // Day keys like "d5" become 5. A key that does not parse becomes 0, and its later "d0"
        // lookup finds nothing, so no cell is added for it.
        val mealKeys = data?.keys?.map {
            it.replace("d", "").toIntOrNull() ?: 0
        }?.sorted()
        mealKeys?.forEachIndexed { dayIndex, dayKey ->
            var dayValue = if (isDayEnable) {
                // With continuous numbering, days count across weeks: week 2 day 3 gives (2-1)*7+3
                // = 10. Otherwise the number restarts each week.
                val pendingDayKey =
                    if (isContinuesDayEnable) (weekNo - 1) * 7 + dayKey else dayKey
                // A schedule that has a weekday alignment value shows a weekday name instead of a
                // day number. With day tags off, the label is "".
                if (alignedWeekday == null) {
                    app.getString(R.string.dayTitle) + " " + pendingDayKey
                } else {
                    getWeekdayAlignedDayString(weekNo, dayKey, alignedWeekday)
                }
            } else {
                ""
            }
            // Days whose main meal is missing or whose id equals the REST workout type value get
            // no cell.
            val meal = data?.get("d$dayKey")
            meal?.let {
                val main = it.main
                if (main != null && main.id != HomeDataUtils.WorkoutTypes.REST.value) {
                    mCellList.add(
                        ScheduleMealInfoCell(
                            dayValue,
                            main.title,
                            ExploreUtil.getSubTitleTextMeal(main),
                            main.thumbnail,
                            UserRepository.currentUser?.isExploreLocked() == true,
                            it,
                            weekNo
                        )
                    )
                }
            }
        }

    }

    /**
     * Gives the weekday name for a day of an aligned schedule. The result depends only on dayKey
     * and alignedWeekday.
     */
    private fun getWeekdayAlignedDayString(
        weekNo: Int,
        dayKey: Int,
        alignedWeekday: Int
    ): String {
        val cal = Calendar.getInstance()
        // Moves the calendar into the current week, starting from the locale's first day of the
        // week, before the weekday is set.
        cal[Calendar.DAY_OF_WEEK] = cal.firstDayOfWeek
        // Calendar numbers weekdays with SUNDAY = 1. With alignedWeekday 2, day 1 maps to 2
        // (Monday) and day 2 maps to 3 (Tuesday).
        cal[Calendar.DAY_OF_WEEK] = (dayKey - 1) + alignedWeekday

        // "EEEE" is the full weekday-name pattern. If DateHelper.parseDate returns null, the label
        // becomes "".
        return DateHelper.parseDate(
            cal.time,
            "EEEE"
        ) ?: ""
    }

    /**
     * it is a count of days. WEEK divides it by 7 and MONTH by 30, using integer division, before
     * choosing a plural string: 14 days as WEEK gives 2 weeks.
     */
    private fun getDurationString(it: Int, durationType: String): String {
        return if (durationType == DurationType.DAYS.value) {
            app.resources.getQuantityString(R.plurals.day_data_plurals, it, it.toString())
        } else if (durationType == DurationType.WEEK.value) {
            app.resources.getQuantityString(
                R.plurals.week_data_plurals, (it / 7), (it / 7).toString()
            )
        } else if (durationType == DurationType.MONTH.value) {
            // Month counts that are a multiple of 12 are shown in years instead: 360 days gives 12
            // months, and 12 % 12 == 0, so it shows 1 year.
            if (((it / 30) % 12) == 0) {
                app.resources.getQuantityString(
                    R.plurals.year_data_plurals, (it / 30) / 12, ((it / 30) / 12).toString()
                )
            } else {
                app.resources.getQuantityString(
                    R.plurals.month_data_plurals, (it / 30), (it / 30).toString()
                )
            }

        } else {
            "$it $durationType"
        }
    }

    /**
     * Gets an ID token the same way enqueueScheduleDetails does, then books the schedule. Without
     * a signed-in user or a token, no request is sent and no LiveData posts.
     */
    fun enqueueScheduleProgram(
        oid: String = mExploreCell?.exploreId ?: "",
        startDate: String,
        isAutoTrialSchedule: Boolean = false,
    ) {
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)
            ?.addOnSuccessListener { result ->
                result.token?.let { scheduleProgram(it, oid, startDate, isAutoTrialSchedule) }
            }
    }

    /**
     * Sends the booking and routes the outcome by isAutoTrialSchedule. It parses errors the same
     * way getScheduleDetails does.
     */
    private fun scheduleProgram(
        token: String,
        oid: String,
        startDate: String,
        isAutoTrialSchedule: Boolean = false,
    ) {
        viewModelScope.launch {

            loader.postValue(Event(true))


            // Sends the device's current day of the week (1 to 7) and a zero-based start offset
            // built from the picked week and day. Week 2, day 3 gives (2-1)*7+(3-1) = 9.
            // Auto-trial bookings send null for the offset.
            val scheduleProgramRequest = ExploreScheduleProgramRequest(
                appPreference.trainerId,
                oid,
                startDate,
                ExploreEntryType.MEAL_SCHEDULE.value, Calendar.getInstance(Locale.getDefault()).get(
                    Calendar.DAY_OF_WEEK
                ),
                isAutoTrialSchedule, if (isAutoTrialSchedule) null else (((mPickedWeek - 1) * 7) + (mPickedDay - 1))
            )
            val apiCall =
                scheduleRepository.scheduleProgram(
                    token,
                    scheduleProgramRequest
                )
            // The error handling matches the detail fetch: three independent parse attempts, a
            // preference for the JSON:API error list, and network exceptions left unlogged.
            val mResult = try {
                val response = apiCall.await()
                if (response.isSuccessful) {
                    Result.Success(response.body(), response.code())
                } else {
                    val errorBodyString = response.errorBody()?.source()?.readUtf8()
                    Timber.e(errorBodyString)
                    var message: String? = null
                    var apiMessage: String? = null
                    var error: JsonApiErrorResponse? = null

                    val moshiMessage = Moshi.Builder().build();

                    val adapterMessageResponse =
                        moshiMessage.adapter(DefaultErrorResponse::class.java)
                    try {
                        message =
                            adapterMessageResponse.fromJson(errorBodyString)?.message
                    } catch (e: Exception) {
                    }

                    val adapterDynamicResponse =
                        moshiMessage.adapter(DynamicErrorResponse::class.java)
                    try {
                        val dynamicErrorResponse =
                            adapterDynamicResponse.fromJson(errorBodyString)
                        apiMessage = dynamicErrorResponse!!.errors.values.flatten()
                            .joinToString(", ")
                    } catch (e: Exception) {
                    }

                    val adapter = moshiMessage.adapter(JsonApiErrorResponse::class.java)
                    try {
                        error = adapter.fromJson(errorBodyString)
                    } catch (e: Exception) {
                    }

                    error?.errorList?.let { errorList ->
                        Result.Failure(
                            RequestException(
                                response.code(), mutableMapOf<String, String>().apply {
                                    errorList.forEach { errorResponse ->
                                        put(
                                            errorResponse.source?.parameter ?: "",
                                            errorResponse.detail.capitalize()
                                        )
                                    }
                                }
                            )
                        )
                    } ?: run {
                        val errorMessage = message ?: apiMessage
                        Result.Failure(
                            RequestException(
                                response.code(),
                                mapOf("" to (errorMessage ?: ""))
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                if (e is UnknownHostException ||
                    e is SocketException ||
                    e is SocketTimeoutException ||
                    e is TimeoutException ||
                    e is ConnectException
                ) {
                    // ignore to avoid logs
                } else {
                    Timber.tag("Network Request").e(e)
                }
                Result.Failure(e)
            }

            when (mResult) {
                is Result.Success -> {
                    loader.postValue(Event(false))

                    mResult.body?.let {

                        // For auto-trial bookings only a true signal is posted. The response body
                        // goes out only for normal bookings.
                        if (isAutoTrialSchedule)
                            _scheduleAutoTrialProgramResponse.postValue(Event(true))
                        else {

                            _scheduleMealResponse.postValue(Event(DataState.Success(it)))
                        }
                    }


                }
                is Result.Failure -> {
                    loader.postValue(Event(false))
                    // Normal bookings post the failure as a DataState so the UI can show the
                    // RequestException details.
                    if (isAutoTrialSchedule) {
                        _scheduleAutoTrialProgramResponse.postValue(Event(true))
                    } else
                        _scheduleMealResponse.postValue(
                            Event(mResult.toFailureDataState())
                        )
                }
                else -> {}
            }
        }
    }

    /**
     * mPickedWeek and mPickedDay are 1-based and start at 1, which gives a zero offset for a
     * booking made without picking.
     */
    var mPickedDate: String = ""
    var mPickedWeek: Int = 1
    var mPickedDay: Int = 1

    /**
     * Only signals the UI to show the date picker. The picker itself is expected to write the
     * chosen values back into the picked fields.
     */
    fun openDatePicker() {
        mDialogDatePickerLive.postValue(Event(true))
    }

    /**
     * Same signal pattern as openDatePicker, using the separate weekday-picker LiveData.
     */
    fun openWeekdayDatePicker() {
        mDialogWeekdayPickerLive.postValue(Event(true))
    }
}
