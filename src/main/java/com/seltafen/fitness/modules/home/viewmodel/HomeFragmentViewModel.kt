/*
 * Builds the home screen for one day of the active plan and keeps it current as that day's data
 * changes. getData registers a week document and several repository streams on one
 * MediatorLiveData. Each observer stores its successful Resource in resourceHashMap under a fixed
 * key and asks createHomeLayoutList to rebuild. The rebuild does nothing until all six keys are
 * present, then walks layoutOrderingList to fill cellList and recomputes the calendar dot colours.
 * Google Fit and Fitbit sync run on demand and report through mActivityData and
 * mTrackerRefreshedLive. Fitbit sync also refreshes its token when it has expired, and back-fills
 * earlier days when the last sync is old enough.
 */
package com.seltafen.fitness.modules.home.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.modules.home.calendar.CalendarDayColors
import com.seltafen.fitness.modules.home.cell.homeActivity.ActivitiesCell
import com.seltafen.fitness.modules.home.cell.homeActivity.NutritionCell
import com.seltafen.fitness.modules.home.cell.homeActivity.SessionHomeCell
import com.seltafen.fitness.modules.home.cell.homeActivity.WO_REDIRECTION
import com.seltafen.fitness.modules.home.cell.homeActivity.WaterCell
import com.seltafen.fitness.modules.home.cell.homeActivity.WorkoutCell
import com.seltafen.fitness.modules.home.model.ActivityModel
import com.seltafen.fitness.modules.home.model.NutritionModel
import com.seltafen.fitness.modules.home.model.WaterModel
import com.seltafen.fitness.modules.home.model.WorkoutModel
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.extension.CalendarExtension.addField
import com.seltafen.fitness.support.extension.CalendarExtension.copyFields
import com.seltafen.fitness.support.extension.CalendarExtension.setField
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.helper.addDays
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.toFailureDataState
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.data.ActivityViewType
import com.seltafen.fitness.ui.data.FitnessTracker
import com.seltafen.fitness.ui.data.HomeViewType
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.repository.components.BaseMiscWrap
import com.seltafen.repository.components.BookingWrap
import com.seltafen.repository.components.DayActivityWrap
import com.seltafen.repository.components.ExerciseAggregateWrap
import com.seltafen.repository.components.MacrosWrap
import com.seltafen.repository.components.NutritionAggregateWrap
import com.seltafen.repository.components.ODWorkoutAggregateWrap
import com.seltafen.repository.components.PlanWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.components.WaterAggregateWrap
import com.seltafen.repository.components.WeekWrap
import com.seltafen.repository.components.WorkoutAggregateWrap
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.core.BookingRepository
import com.seltafen.repository.core.ConfigRepository
import com.seltafen.repository.core.DayActivityRepository
import com.seltafen.repository.core.MiscRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.core.WeekRepository
import com.seltafen.repository.data.BookingStatus
import com.seltafen.repository.data.Day
import com.seltafen.repository.data.FitBitInfo
import com.seltafen.repository.data.HomeCardViewType
import com.seltafen.repository.data.Macros
import com.seltafen.repository.data.ODWorkoutAggregate
import com.seltafen.repository.data.WoMainButtonType
import com.seltafen.repository.data.Workout
import com.seltafen.repository.data.WorkoutProgress
import com.seltafen.repository.data.WorkoutSource
import com.seltafen.repository.data.WorkoutType
import com.seltafen.repository.data.pageableDuration
import com.seltafen.repository.fitbit.FitBitApiManager
import com.seltafen.repository.model.fitbit.FitBitRefreshUserTokenRequest
import com.seltafen.repository.model.fitbit.FitBitUserActivityResponse
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.util.FirestoreUtils
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Constructed with the Application, used for string resources and Google Fit calls, and with
 * AppPreference, which holds the tracker-enabled flags and the last tracker sync time.
 */
class HomeFragmentViewModel(
    val app: Application,
    private val appPreference: AppPreference
) :
    BaseScopeViewModel(app) {



    /**
     * Holds the latest data per source under the keys "weeks", "nutrition", "bookings", "water",
     * "workout" and "od_workout". createHomeLayoutList counts these keys, so adding or dropping a
     * key changes when the screen first appears.
     */
    private val resourceHashMap = HashMap<String, HomeDataResource>()


    /**
     * Serves two roles: it observes every registered source, and its value carries the built cell
     * list or an error. A non-null value also tells getData that setup has already happened.
     */
    private val _homeLiveData: MediatorLiveData<Resource<List<Cell>>> = MediatorLiveData()
    /**
     * Cleared and refilled on each rebuild, and posted as this same list instance inside the
     * Resource.
     */
    private val cellList = mutableListOf<Cell>()
    /**
     * Set to index % 7 only once the week has loaded; before that it stays 0.
     */
    private var dayIndexInWeek = 0
    val dayIndex
        get() = dayIndexInWeek
    /**
     * Empty until the week has loaded and a day exists at dayIndexInWeek.
     */
    val dayId
        get() = (visibleDay?.dailyId) ?: ""
    /**
     * One CalendarDayColors ordinal per plan day, indexed from the plan start, rebuilt by
     * createCalendarDotList.
     */
    private val dotList = mutableListOf<Int>()
    /**
     * Decides the order of cell types on the home list, and, through indexOf, whether nutrition or
     * workout counts as coming first.
     */
    private val layoutOrderingList = ViewUtils.getHomeViewsOrderingList()
    /**
     * Reset to false at the start of every rebuild and set by the workout-cell builder when
     * workout is ordered before nutrition.
     */
    private var firstElementDecided = false
    /**
     * The three aggregate wraps below are overwritten only when their resource succeeds, so
     * between rebuilds they keep their last value.
     */
    private var workoutAggregateWrap: WorkoutAggregateWrap? = null
    private var nutritionAggregateWrap: NutritionAggregateWrap? = null
    private var waterAggregateWrap: WaterAggregateWrap? = null
    /**
     * Null when the bookings entry is missing or unsuccessful. In that case no live session cells
     * are added.
     */
    private var bookingWrap: List<BookingWrap>? = null
    private var screenWidth: Int = 0
    /**
     * Plan day offset from the plan start date, passed to getData. Divided by 7 it gives the week,
     * and modulo 7 it gives the day within that week.
     */
    private var index: Int = 0
    /**
     * Readable from outside and set only by getData, and only when the active plan yields a week
     * document.
     */
    var weekDocReference: DocumentReference? = null
        private set
    /**
     * Read once when the view model is created. addWorkoutCell asks PlanRepository again instead
     * of using this value.
     */
    private val planWrap = PlanRepository.getActivePlan()
    private val dotsLiveData = MutableLiveData<List<Int>>()
    val dotsListLiveData: LiveData<List<Int>>
        get() = dotsLiveData

    /**
     * Selected day in yyyyMMdd form, derived in getData from the plan start date plus index. It
     * stays empty until getData runs.
     */
    var dayDate: String = ""
        private set
    val selectedDate
        get() = dayDate

    /**
     * Reformats the selected yyyyMMdd day as a short weekday, day and month label.
     */
    val titleString: String
        get() {
            var dateString = ""
            // Parsing fails while dayDate is still empty, for example before getData; the
            // exception is swallowed and an empty title is returned.
            try {
                val date = DateHelper.parse("yyyyMMdd", selectedDate)
                dateString = DateHelper.format(date, "EEE, dd MMM")
            } catch (e: Exception) {
            }
            return dateString
        }

    private var visibleDay: Day? = null
    var weekWrap: WeekWrap? = null


    /**
     * Stores the week and picks the visible day before rebuilding. The rebuild reads visibleDay,
     * so this order matters. A failed week load replaces the home list with an error.
     */
    private val weekObserver = Observer<Resource<WeekWrap>> {
        if (it.isSuccessful) {
            resourceHashMap["weeks"] =
                HomeDataResource(ReferenceIdType.WEEK_REFERENCE, it, weekDocReference)
            initializeDayObject(index)
            createHomeLayoutList()
        } else {
            showError()
        }
    }

    /**
     * Stores the nutrition aggregate but does not rebuild directly. The rebuild happens in the BMR
     * source callback that fetchBMRMacrosData registers, once the macros are known.
     */
    private val nutritionProgressObserver = Observer<Resource<NutritionAggregateWrap>> {
        if (it.isSuccessful) {
            resourceHashMap["nutrition"] = HomeDataResource(
                ReferenceIdType.NUTRITION_PROGRESS_REFERENCE,
                it
            )
            fetchBMRMacrosData()
        } else {
            showError()
        }
    }

    /**
     * Fires after each successful tracker sync, whether from Google Fit or Fitbit.
     */
    val mTrackerRefreshedLive = MutableLiveData<Event<Boolean>>()

    /**
     * Receives filtered activity models from tracker syncs, but only for calls made with
     * sendToView set to true.
     */
    var mActivityData: MutableLiveData<Event<List<ActivityModel>>> = MutableLiveData()

    val homeLiveData: LiveData<Resource<List<Cell>>>
        get() = _homeLiveData


    /**
     * Set from a successful BMR response. addNutritionCell needs it to be non-null before it shows
     * macros.
     */
    var macros: Macros? = null

    /**
     * Mediator for the BMR stream. It observes its source only while something observes
     * bmrLiveData, so the nutrition-triggered rebuild depends on that observer.
     */
    private val _bmrLiveData by lazy {
        MediatorLiveData<Resource<BaseMiscWrap>>()
    }

    val bmrLiveData by lazy { _bmrLiveData }


    /**
     * Posts a Resource wrapping a bare Exception in place of any cell list. Every failing observer
     * except the bookings and exercise ones routes here.
     */
    private fun showError() {
        _homeLiveData.postValue(Resource(Exception()))
    }


    /**
     * Ignores the delivered list and asks BookingRepository for the bookings of the selected day.
     * It then rebuilds only when these differ from the stored entry, so unrelated booking changes
     * do not redraw the screen.
     */
    private val liveSessionObserver = Observer<Resource<List<BookingWrap>>> {
        if (it.isSuccessful) {
            val bookings =
                BookingRepository.getBookingForDay(DateHelper.getDate(selectedDate, "yyyyMMdd"))
            // For example, if the stored list and the fresh list are equal, nothing happens. A
            // changed list is stored and triggers a rebuild.
            if (!isPreviousSessionValue(resourceHashMap["bookings"], bookings)) {
                resourceHashMap["bookings"] =
                    HomeDataResource(
                        ReferenceIdType.LIVE_SESSION_BOOKING_REFERENCE,
                        Resource(bookings)
                    )
                createHomeLayoutList()
            } else if (!resourceHashMap.containsKey("bookings")) {
                resourceHashMap["bookings"] = HomeDataResource(
                    ReferenceIdType.LIVE_SESSION_BOOKING_REFERENCE,
                    Resource(bookings)
                )
                createHomeLayoutList()
            }

        }
    }

    // True when the stored bookings already equal the current ones (or both are absent)
    private fun isPreviousSessionValue(
        previousData: HomeDataResource?,
        currentData: List<BookingWrap>?
    ): Boolean {
        // A successful earlier entry whose data equals a non-null current list counts as
        // unchanged. A successful earlier entry with a null current list counts as changed.
        val previousResource = previousData?.resource
        if (previousResource != null && previousResource.isSuccessful) {
            val previousBookings = previousResource.data()
            if (previousBookings is List<*>) {
                if (currentData != null && currentData == previousBookings) {
                    return true
                }
            }
        } else if (currentData == null) {
            return true
        }
        return false
    }

    /**
     * Stores the water aggregate and rebuilds. The water cell looks up the selected day's total in
     * this map.
     */
    private val waterAggregateObserver = Observer<Resource<WaterAggregateWrap>> {
        if (it.isSuccessful) {
            resourceHashMap["water"] = HomeDataResource(
                ReferenceIdType.WATER_AGGREGATE_REFFERENCE,
                it
            )
            createHomeLayoutList()
        } else {
            showError()
        }
    }

    /**
     * Adds no entry to resourceHashMap. It only triggers a rebuild, so user-dependent flags such
     * as defaults, overrides and explore settings are re-read on each user change.
     */
    private val userDefaultDataObserver = Observer<Resource<UserWrap>> {
        if (it.isSuccessful) {
            createHomeLayoutList()
        } else {
            showError()
        }
    }

    /**
     * Stores workout progress. This feeds the progress shown on workout cells and the completion
     * counts used for calendar dots.
     */
    private val workoutProgressObserver = Observer<Resource<WorkoutAggregateWrap>> {
        if (it.isSuccessful) {
            resourceHashMap["workout"] = HomeDataResource(
                ReferenceIdType.WORKOUT_PROGRESS_REFERENCE,
                it
            )
            createHomeLayoutList()
        } else {
            showError()
        }
    }

    /**
     * Stores on-demand workout aggregates. addWorkoutCell turns the selected day's entries into
     * extra workout cells.
     */
    private val odWorkoutObserver = Observer<Resource<ODWorkoutAggregateWrap>> {
        if (it.isSuccessful) {
            resourceHashMap["od_workout"] = HomeDataResource(ReferenceIdType.OD_WORKOUT_PROGRESS_REFERENCE, it)
            createHomeLayoutList()
        } else {
            showError()
        }
    }

    /**
     * Only logs the exercise aggregate or its error. It stores nothing and does not rebuild, so it
     * does not count toward the six required keys.
     */
    private val exerciseAggregateObserver = Observer<Resource<ExerciseAggregateWrap>> {
        if (it.isSuccessful) {
            dump(it.data()?.map.toString())
        } else {
            dump(it.error().toString())
        }
    }

    /**
     * Runs setup once per view model: after the home live data holds a value, later calls return
     * immediately, even with other arguments. The width is reused for every cell, and index fixes
     * the day shown.
     */
    fun getData(weekId: String, index: Int, width: Int) {
        if (_homeLiveData.value != null) return

        this.screenWidth = width
        this.index = index


        // Plan start plus index days. For example, an index of 10 gives the eleventh plan day.
        // Today's date is used when there is no plan or no start date.
        val date = planWrap?.plan?.startDate?.let { startDate ->
            addDays(
                DateHelper.getDate(
                    startDate,
                    "yyyyMMdd"
                ), index
            )
        } ?: Date()
        dayDate = DateHelper.parseDate(date, "yyyyMMdd") ?: ""


        // Resolves the weeks sub-collection document named weekId under the active plan. The
        // result can be null.
        var planDocument = FirestoreUtils.toDocRef(
            PlanRepository.getActivePlanWrap()?.documentOfCollection(
                PlanWrap.SubCollections.WEEKS, weekId
            )
        )



        // When no document is resolved, weekDocReference stays null and the week source is not
        // registered, so the "weeks" entry is never stored.
        if (planDocument != null) {
            weekDocReference = planDocument
        }

        weekDocReference?.let { ref ->
            val weekLiveData = WeekRepository.get(ref.path)
            // The week source is removed before being added again, so it ends up registered once
            // with weekObserver.
            _homeLiveData.removeSource(weekLiveData)
            _homeLiveData.addSource(weekLiveData, weekObserver)
        }


        // Can be null. The bookings source is registered only when it is not.
        val liveBooking = BookingRepository.getCurrentUserBookings()


        // Unchecked casts. Each stream is assumed to emit Resources of the matching wrap type, and
        // each observer reads them that way.
        val nutritionProgress =
            AggregateRepository.observeNutrition() as LiveData<Resource<NutritionAggregateWrap>>

        val waterLiveData =
            AggregateRepository.observeWater() as LiveData<Resource<WaterAggregateWrap>>

        val workoutLiveData =
            AggregateRepository.observeWorkout() as LiveData<Resource<WorkoutAggregateWrap>>

        val odWorkoutLiveData =
            AggregateRepository.observeODWorkout() as LiveData<Resource<ODWorkoutAggregateWrap>>

        val exerciseAggregateLiveData =
            AggregateRepository.observeExercise() as LiveData<Resource<ExerciseAggregateWrap>>

        // Registered only to trigger rebuilds through userDefaultDataObserver.
        val currentUser = UserRepository.getCurrent()


        val calenderInstance = Calendar.getInstance()
        calenderInstance.copyFields(
            date,
            Calendar.HOUR_OF_DAY,
            Calendar.MINUTE,
            Calendar.SECOND,
            Calendar.MILLISECOND
        )
        // Every source below is attached to the same mediator. Each observer fires while the home
        // live data is observed, and the screen builds once the keyed sources have all delivered.
        if (liveBooking != null) {
            _homeLiveData.addSource(
                liveBooking,
                liveSessionObserver
            )

        }
        _homeLiveData.addSource(
            nutritionProgress,
            nutritionProgressObserver
        )
        _homeLiveData.addSource(
            waterLiveData,
            waterAggregateObserver
        )

        _homeLiveData.addSource(
            currentUser, userDefaultDataObserver
        )

        _homeLiveData.addSource(
            workoutLiveData,
            workoutProgressObserver
        )

        _homeLiveData.addSource(
            exerciseAggregateLiveData,
            exerciseAggregateObserver
        )

        _homeLiveData.addSource(
            odWorkoutLiveData,
            odWorkoutObserver
        )

    }

    /**
     * Reads the stored week and selects the day at index % 7. For example, index 10 selects the
     * fourth day of the loaded week. visibleDay becomes null when the week has fewer days than
     * that.
     */
    private fun initializeDayObject(index: Int) {
        weekWrap = resourceHashMap["weeks"]?.resource?.data() as? WeekWrap
        weekWrap?.let {
            dayIndexInWeek = index % 7
            visibleDay = weekWrap?.week?.days?.getOrNull(dayIndexInWeek)
        }


    }


    /**
     * Synchronized on the view model, because several observers and the BMR callback call it and
     * all of them share cellList, dotList and the cached wraps.
     */
    @Synchronized
    fun createHomeLayoutList() {
        dump("dayIndex ${dayIndex} sourceCount: ${resourceHashMap.keys.size}")
        // Waits until all six data entries are present. Until then, observers that fire early
        // leave the screen empty.
        if (resourceHashMap.keys.size != 6) return
        cellList.clear()
        firstElementDecided = false
        val workout = resourceHashMap["workout"]?.resource
        if (workout != null && workout.isSuccessful) {
            // The casts assume each stored resource carries the wrap type its observer received.
            workoutAggregateWrap = workout.data() as WorkoutAggregateWrap
        }
        val nutrition = resourceHashMap["nutrition"]?.resource
        if (nutrition != null && nutrition.isSuccessful) {
            nutritionAggregateWrap = nutrition.data() as NutritionAggregateWrap
        }

        var waterModel = resourceHashMap["water"]?.resource
        if (waterModel != null && waterModel.isSuccessful) {
            waterAggregateWrap = waterModel.data() as WaterAggregateWrap
        }

        val liveSessionsModel = resourceHashMap["bookings"]?.resource
        val isLiveSessionsSuccessful = liveSessionsModel != null && liveSessionsModel.isSuccessful

        // The bookings entry is the only one stored without a success check in its observer, so it
        // is checked here.
        bookingWrap =
            if (isLiveSessionsSuccessful) {
                resourceHashMap["bookings"]?.resource?.data() as? List<BookingWrap>
            } else {
                null
            }

        // Each known view type adds its cells in the configured order. Types without a builder are
        // skipped. The workout builder may also insert at position 0, ahead of everything added
        // before it.
        layoutOrderingList.forEach {
            when (it) {
                HomeViewType.NUTRITION -> {
                    addNutritionCell()
                }
                HomeViewType.ACTIVITY -> {
                    addActivitiesCell()
                }
                HomeViewType.WORKOUT -> {
                    addWorkoutCell()
                }
                HomeViewType.LIVE_SESSION -> {
                    addLiveSessionCell()
                }
                HomeViewType.WATER -> {
                    addWaterCell()
                }
                else -> {
                }
            }
        }
        // Dots are recomputed on every rebuild, so completion changes in workout progress show up
        // in the calendar.
        createCalendarDotList()

        // Posted with postValue, so rebuilds triggered from background callbacks are delivered on
        // the main thread.
        _homeLiveData.postValue(Resource(cellList))
    }

    /**
     * Chooses the water goal. The week's required water value is used when the week requires water
     * or the user has no default water. Otherwise the volume from the user's defaultWater entry is
     * used, with the goal shown.
     */
    private fun addWaterCell() {
        if (weekWrap?.week?.water?.required == true || UserRepository.getCurrentUser()?.user?.defaults?.get(
                "defaultWater"
            ) == null
        ) {
            // The consumed total comes from the water aggregate for dayDate. In this branch,
            // showGoal is true when the week requires water. When the branch was entered only
            // because there is no default, showGoal is false.
            val waterModel = WaterModel(
                app.getString(R.string.water),
                waterAggregateWrap?.waterAggregate?.get(
                    dayDate
                )?.total,
                weekWrap?.week?.water?.value?.toDouble(),
                showGoal = weekWrap?.week?.water?.required ?: false || UserRepository.getCurrentUser()?.user?.defaults?.get(
                    "defaultWater"
                ) != null
            )
            val waterCell = WaterCell(
                waterModel, width = screenWidth,
                showsHomeCardPattern = TrainerRepository.getTrainer()?.trainer?.appConfig?.showsHomeCardPattern
                    ?: true
            )
            cellList.add(waterCell)
        } else {
            // Reached only when the week does not require water and the user has a defaultWater
            // entry. The cast expects its volume to be a Double or null.
            val defaultWater = UserRepository.getCurrentUser()?.user?.defaults?.get(
                "defaultWater"
            )?.get("volume") as Double?
            val waterModel = WaterModel(
                app.getString(R.string.water),
                waterAggregateWrap?.waterAggregate?.get(
                    dayDate
                )?.total, defaultWater, true
            )
            val waterCell = WaterCell(
                waterModel, width = screenWidth,
                showsHomeCardPattern = TrainerRepository.getTrainer()?.trainer?.appConfig?.showsHomeCardPattern
                    ?: true
            )
            cellList.add(waterCell)
        }
    }


    /**
     * Adds one session cell per non-cancelled booking on the selected day, matching the status
     * without regard to case. On today, a session is dropped once its duration plus an end buffer
     * has passed.
     */
    private fun addLiveSessionCell() {
        bookingWrap?.forEach { wpNode ->


            if (wpNode.booking?.status?.lowercase() != BookingStatus.CANCELLED.value.lowercase()) {
                val bookingsInstance = Calendar.getInstance()
                bookingsInstance.time = wpNode.booking?.time?.toDate() ?: Date()
                val dateInstance = Calendar.getInstance()
                // The selected day is given the current clock time, so the comparison below is
                // between now and the session end when the selected day is today.
                dateInstance.time =
                    DateHelper.getDate(selectedDate, "yyyyMMdd")
                dateInstance.setField(
                    Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                ).setField(
                    Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE)
                ).setField(
                    Calendar.SECOND, Calendar.getInstance().get(Calendar.SECOND)
                )
                // Only bookings falling on the selected calendar day go further. bookingsInstance
                // is then moved to the session end.
                if (DateHelper.isDateSame(bookingsInstance, dateInstance)) {
                    bookingsInstance.let {
                        // The buffer comes from the app config and defaults to 10 minutes. For
                        // example, an 18:00 booking lasting 45 minutes ends at 18:55 here.
                        val bufferTime =
                            ConfigRepository.getAppConfig()?.videoInfo?.end_buffer ?: 10

                        val minute = wpNode.booking?.duration ?: 0
                        it.addField(Calendar.MINUTE, minute + bufferTime)
                    }
                    // Sessions on days other than today are always shown. Today's sessions are
                    // shown only while the current time is before the computed end.
                    if (!DateHelper.isToday(dateInstance.timeInMillis) || dateInstance.time.before(
                            bookingsInstance.time
                        )
                    ) {
                        val liveSessionCell = SessionHomeCell(
                            wpNode.id, wpNode.booking?.time ?: Timestamp.now(),
                            wpNode.booking?.duration ?: -1,
                            width = screenWidth,
                            showsHomeCardPattern = TrainerRepository.getTrainer()?.trainer?.appConfig?.showsHomeCardPattern
                                ?: true
                        )
                        cellList.add(liveSessionCell)

                    }
                }
            }
        }
    }


    /**
     * Syncs one day from Google Fit, using the date string held by the cell. Dates after the
     * present moment are skipped. With sendToView set to false, nothing is posted, which is how
     * back-filled days run.
     */
    fun syncGoogleFitData(item: ActivitiesCell, sendToView: Boolean = true) {
        val date = DateHelper.getDate(item.date, "yyyyMMdd")
        if (date.before(Calendar.getInstance().time)) {
            // The read window starts one second after midnight of the requested day.
            val startSelectedDate = Calendar.getInstance()
            startSelectedDate.time = date
            startSelectedDate.set(Calendar.HOUR_OF_DAY, 0)
            startSelectedDate.set(Calendar.MINUTE, 0)
            startSelectedDate.set(Calendar.SECOND, 1)

            var endSelectedDate = Calendar.getInstance()
            endSelectedDate.time = date
            endSelectedDate.set(Calendar.HOUR_OF_DAY, 23)
            endSelectedDate.set(Calendar.MINUTE, 59)
            endSelectedDate.set(Calendar.SECOND, 59)
            if (endSelectedDate.before(Calendar.getInstance().time)) {
                endSelectedDate = Calendar.getInstance()
            }
            // On success, the response is parsed and stored, a back-fill may start, and the sync
            // time is recorded. A failure only reposts the cell's existing activities, filtered.
            GoogleFitApi.getHomeData(
                startSelectedDate,
                endSelectedDate,
                app
            )?.addOnSuccessListener {
                parseGoogleFitActivityResponse(item.date, it, sendToView)
                checkBackdatedTrackerSyncRequired(date, FitnessTracker.GOOGLE_FIT)
                trackerSynced()
            }?.addOnFailureListener {
                if (sendToView) {
                    mActivityData.postValue(Event(getFilteredActivityList(item.activities)))
                }
            }
        }

    }

    /**
     * Turns a Google Fit aggregate response into activity models and a day record. Every type
     * except flights climbed starts at "0", with the day's goal stored in dataSourceInfo when
     * goals are required.
     */
    private fun parseGoogleFitActivityResponse(
        date: String,
        dataReadResponse: DataReadResponse,
        sendToView: Boolean = true
    ) {
        val activityList = mutableListOf<ActivityModel>()
        val dayActivity = DayActivityWrap.make(date, FitnessTracker.GOOGLE_FIT)

        ActivityViewType.values().forEach {
            if (it != ActivityViewType.FLIGHTS_CLIMBED) {
                var activityGoal: Float? = null
                if (isActivityGoalRequired()) {
                    activityGoal = getActivityGoal(it)
                }

                activityList.add(
                    ActivityModel(
                        it,
                        it.displayString,
                        "0",
                        dataSourceInfo = activityGoal?.toString() ?: ""
                    )
                )
            }

        }


        val buckets = dataReadResponse.buckets
        // Reads only the first data point of each non-empty data set. A later bucket of the same
        // type overwrites values set by an earlier one.
        for (bucket in buckets) {
            val dataSets = bucket.dataSets
            for (dataSet in dataSets) {
                if (dataSet.dataPoints.isNotEmpty()) {
                    when (dataSet.dataType.name) {
                        "com.google.distance.delta" -> {
                            val distance =
                                dataSet.dataPoints.getOrNull(0)?.getValue(Field.FIELD_DISTANCE)
                                    ?.toString()?.toDoubleOrNull()
                            activityList.find { it.type == ActivityViewType.DISTANCE_TRAVELLED }
                                ?.let {
                                    it.subtitle = distance?.format(2)
                                        ?: app.getString(R.string.summary_dash)
                                }
                            activityList.find { it.type == ActivityViewType.DISTANCE_TRAVELLED }
                                ?.let {
                                    it.rawValue = distance
                                }
                            // The day record stores kilometres. For example, 2500.0 from Google
                            // Fit is stored as 2.5, while the model keeps 2500.0 as its raw value.
                            // A missing distance is stored as 0.0.
                            dayActivity.dayActivity.distance_travelled = (distance ?: 0.0).div(1000)
                        }

                        "com.google.step_count.delta" -> {
                            val step =
                                dataSet.dataPoints.getOrNull(0)?.getValue(Field.FIELD_STEPS)?.toString()
                                    ?.toDoubleOrNull()
                            activityList.find { it.type == ActivityViewType.STEPS }?.let {
                                it.subtitle =
                                    step?.format(2) ?: app.getString(R.string.summary_dash)
                            }
                            activityList.find { it.type == ActivityViewType.STEPS }?.let {
                                it.rawValue = step
                            }
                            // Converted with toInt, which truncates any fraction. A missing value
                            // stays null.
                            dayActivity.dayActivity.steps = step?.toInt()
                        }

                        "com.google.calories.expended" -> {
                            val calories =
                                dataSet.dataPoints.getOrNull(0)?.getValue(Field.FIELD_CALORIES)
                                    ?.toString()?.toDoubleOrNull()
                            activityList.find { it.type == ActivityViewType.ENERGY_BURNED }?.let {
                                it.subtitle =
                                    calories?.format(2) ?: app.getString(R.string.summary_dash)
                            }
                            activityList.find { it.type == ActivityViewType.ENERGY_BURNED }?.let {
                                it.rawValue = calories
                            }
                            dayActivity.dayActivity.energy = calories?.toInt()
                        }
                        "com.google.active_minutes" -> {
                            val minute =
                                dataSet.dataPoints.getOrNull(0)?.getValue(Field.FIELD_DURATION)
                                    ?.toString()?.toDoubleOrNull()
                            activityList.find { it.type == ActivityViewType.MOVE_MINUTES }?.let {
                                it.subtitle =
                                    minute?.format(2) ?: app.getString(R.string.summary_dash)
                            }
                            activityList.find { it.type == ActivityViewType.MOVE_MINUTES }?.let {
                                it.rawValue = minute
                            }
                            dayActivity.dayActivity.move_minutes = minute?.toInt()
                        }
                    }
                }

            }
        }

        // The activity list is filtered by the user or trainer activity configuration before
        // posting. The day record below is stored unfiltered.
        if (sendToView) {
            mActivityData.postValue(Event(getFilteredActivityList(activityList)))
        }


        // Stores the day only when the trainer enables activity tracking, and only when at least
        // one metric is non-zero.
        val trackerConfig = TrainerRepository.getTrainer()?.trainer?.features?.activity_tracking
        if (trackerConfig == true) {
            val activityWrap = checkForZeroActivity(dayActivity)
            activityWrap?.let { DayActivityRepository.updateDayActivity(it) }
        }

    }

    /**
     * Builds the activities cell with placeholder values only. Real numbers arrive through
     * syncGoogleFitData or getFitBitHomeData, which the view calls with this cell.
     */
    private fun addActivitiesCell() {
        val isGoogleFitConnected =
            appPreference.isGoogleFitEnabled && GoogleFitApi.checkGoogleFitStatus(app)
        val isFitbitConnected =
            appPreference.isFitbitEnabled && FitBitApiManager.isAuthorized()
        // Reports connected trackers to the user profile on every rebuild in which one is
        // connected.
        if (isGoogleFitConnected || isFitbitConnected) {
            updateProfileAppInfo(isGoogleFitConnected, isFitbitConnected)
        }
        // Google Fit takes precedence when both trackers are connected. Its list leaves out
        // flights climbed, while the Fitbit list below leaves out move minutes.
        if (isGoogleFitConnected) {
            val googleFitActivities = mutableListOf<ActivityModel>()
            ActivityViewType.values().forEach {
                if (it != ActivityViewType.FLIGHTS_CLIMBED) {
                    var activityGoal: Float? = null
                    if (isActivityGoalRequired()) {
                        activityGoal = getActivityGoal(it)
                    }
                    googleFitActivities.add(
                        ActivityModel(
                            it,
                            getActivityTitle(it),
                            "0",
                            dataSourceInfo = activityGoal?.toString() ?: ""
                        )
                    )
                }

            }

            val filteredActivities = getFilteredActivityList(googleFitActivities)


            cellList.add(
                ActivitiesCell(
                    filteredActivities, dayDate,
                    FitnessTracker.GOOGLE_FIT,
                    noActivityText()
                )
            )
        } else if (isFitbitConnected) {
            // Fitbit
            val fitBitActivities = mutableListOf<ActivityModel>()
            ActivityViewType.values().forEach {
                if (it != ActivityViewType.MOVE_MINUTES) {
                    var activityGoal: Float? = null
                    if (isActivityGoalRequired()) {
                        activityGoal = getActivityGoal(it)
                    }
                    fitBitActivities.add(
                        ActivityModel(
                            it,
                            getActivityTitle(it),
                            "0",
                            dataSourceInfo = activityGoal?.toString() ?: ""
                        )
                    )
                }

            }
            val filteredActivities = getFilteredActivityList(fitBitActivities)

            cellList.add(
                ActivitiesCell(
                    filteredActivities, dayDate,
                    FitnessTracker.FITBIT,
                    noActivityText(),
                    showsHomeCardPattern = TrainerRepository.getTrainer()?.trainer?.appConfig?.showsHomeCardPattern
                        ?: true
                )
            )
        } else {
            // With no tracker connected, the cell gets an empty list, no tracker type and the
            // connect prompt from noActivityText.
            cellList.add(
                ActivitiesCell(
                    ArrayList(), dayDate,
                    null, noActivityText(),
                    showsHomeCardPattern = TrainerRepository.getTrainer()?.trainer?.appConfig?.showsHomeCardPattern
                        ?: true
                )
            )
        }
    }

    /**
     * Picks the connect prompt from the enabled flags, not from the live connection state. It
     * returns an empty string when neither tracker is enabled.
     */
    private fun noActivityText(): String {
        return when {
            appPreference.isGoogleFitEnabled && appPreference.isFitbitEnabled -> app.getString(
                R.string.connectWearableHomeTitle
            )
            appPreference.isGoogleFitEnabled -> app.getString(R.string.connectWearableHomeTitleGoogleFit)
            appPreference.isFitbitEnabled -> app.getString(R.string.connectWearableHomeTitleFitbit)
            else -> ""
        }
    }

    /**
     * User overrides win over the trainer's list, and an empty override list also wins, which
     * turns filtering off. An empty or missing configuration returns the input unchanged.
     * Otherwise only models whose type key appears in the list are kept.
     */
    private fun getFilteredActivityList(activityList: List<ActivityModel>): List<ActivityModel> {
        val activityConfig = UserRepository.getCurrentUser()?.user?.overrides?.activities
            ?: TrainerRepository.getTrainer()?.trainer?.appConfig?.activities ?: emptyList()
        return if (activityConfig.isEmpty()) {
            activityList
        } else {
            activityList.filter { activityConfig.contains(it.type?.key) }.toMutableList()
        }
    }

    private fun getActivityTitle(value: ActivityViewType): String {
        return when (value) {
            ActivityViewType.DISTANCE_TRAVELLED -> app.getString(R.string.distance)
            ActivityViewType.STEPS -> app.getString(R.string.steps)
            ActivityViewType.FLIGHTS_CLIMBED -> app.getString(R.string.flights)
            ActivityViewType.MOVE_MINUTES -> app.getString(R.string.moveEnergy)
            ActivityViewType.ENERGY_BURNED -> app.getString(R.string.energy)
        }
    }

    /**
     * Only adds the connected trackers. Nothing is removed here, so disconnections are reported
     * only through updateProfileWearables.
     */
    private fun updateProfileAppInfo(isGoogleFitConnected: Boolean, isFitbitConnected: Boolean) {
        val add = mutableListOf<String>().apply {
            if (isFitbitConnected)
                add(FitnessTracker.FITBIT.value)
            if (isGoogleFitConnected)
                add(FitnessTracker.GOOGLE_FIT.value)
        }
        val remove = mutableListOf<String>()
        UserRepository.updateProfileWearables(add, remove)
    }

    /**
     * Fills the whole plan with default dots and then colours the current week from the loaded
     * week and workout progress.
     */
    private fun createCalendarDotList() {
        dotList.clear()
        var scheduledDaysCount = 0
        planWrap?.plan?.let { plan ->
            scheduledDaysCount = pageableDuration(plan)
        }
        // Rounds the plan length up to whole weeks. For example, 30 days leaves a remainder of 2
        // and becomes 35 dots.
        val remainderDays = scheduledDaysCount % 7
        if (remainderDays != 0) {
            scheduledDaysCount = scheduledDaysCount + (7 - remainderDays)
        }
        // With no start date passed, each slot gets the NO_WORKOUT colour.
        repeat(scheduledDaysCount) {
            addValueInDotList(it, dotList, 0, null)
        }
        // First plan index of the week being shown. For example, index 10 gives 7.
        val startOfWeek: Int = (index / 7) * 7


        val week = resourceHashMap["weeks"]?.resource?.data() as? WeekWrap
        val startdate = planWrap?.plan?.startDate

        // Only the days the week holds, up to seven, are coloured.
        week?.week?.let { wk ->
            repeat(minOf(7, wk.days?.size ?: 0)) { index ->

                val day = week?.week?.days?.get(index)
                // Only primary workouts count toward the total. Completed alternates still add to
                // progressCount, so progress can reach 100 or more.
                val count =
                    week?.week?.days?.get(index)?.workout?.count { it.alternateTo.isNullOrEmpty() }
                        ?: 0
                var progressCount = 0
                week?.week?.days?.get(index)?.workout?.forEach {
                    // Progress is looked up first as "dailyId:workoutId", then as "yyyyMMdd
                    // date:workoutId", where the date is computed from the plan start.
                    var data =
                        workoutAggregateWrap?.map?.get("${day?.dailyId}:${it.id}")
                    if (data != null) {
                        if (data?.is_complete == true) {
                            progressCount += 1
                        }
                    } else {
                        startdate?.let { startdate ->
                            val date =
                                addDays(
                                    DateHelper.getDate(
                                        startdate,
                                        "yyyyMMdd"
                                    ), startOfWeek + index
                                )

                            val convertedDate =
                                DateHelper.format("yyyyMMdd", date)



                            data =
                                workoutAggregateWrap?.map?.get("$convertedDate:${it.id}")
                            if (data != null) {
                                if (data?.is_complete == true) {
                                    progressCount += 1
                                }
                            }
                        }
                    }

                }
                // For example, 2 of 3 completed gives 66, which is partial. A day with no primary
                // workouts divides 0.0 by 0, and the resulting NaN converts to 0.
                addValueInDotList(
                    startOfWeek + index,
                    dotList,
                    ((progressCount.toDouble() / count) * 100).toInt(),
                    planWrap?.plan?.startDate,
                    (week?.week?.days?.get(index)?.workout?.firstOrNull()?.type == WorkoutType.REST.value)
                )
            }
        }

        dotsLiveData.postValue(dotList)
    }


    /**
     * Maps one plan day to a colour. A rest day wins over everything else. Without a start date
     * the day gets NO_WORKOUT. Otherwise progress and the day's position relative to today decide.
     */
    private fun addValueInDotList(
        index: Int,
        dotList: MutableList<Int>,
        progress: Int,
        startDate: String?,
        restDay: Boolean = false
    ) {
        if (restDay) {
            setDot(dotList, index, CalendarDayColors.REST_DAY.ordinal)
        } else {
            if (startDate == null) {
                setDot(dotList, index, CalendarDayColors.NO_WORKOUT.ordinal)
            } else {
                val formatter: DateFormat =
                    DateHelper.getFormatter("yyyyMMdd")
                val currentDate = DateHelper.getCurrentDate("yyyyMMdd")
                // With zero progress, dates are compared as yyyyMMdd strings parsed back into
                // dates, so the time of day never matters. Future days are NOT_STARTED, past days
                // NOT_COMPLETED, and today NO_WORKOUT.
                if (progress == 0) {
                    val date = addDays(
                        DateHelper.getDate(
                            startDate,
                            "yyyyMMdd"
                        ),
                        index
                    )
                    val convertedDate =
                        DateHelper.parseDate(date, "yyyyMMdd")


                    if (formatter.parse(convertedDate)!!
                            .compareTo(formatter.parse(currentDate)) > 0
                    ) {
                        setDot(dotList, index, CalendarDayColors.NOT_STARTED.ordinal)
                    } else if (formatter.parse(convertedDate).compareTo(
                            formatter.parse(currentDate)
                        ) < 0
                    ) {
                        setDot(dotList, index, CalendarDayColors.NOT_COMPLETED.ordinal)
                    } else {
                        setDot(dotList, index, CalendarDayColors.NO_WORKOUT.ordinal)
                    }
                } else if (progress >= 100) {
                    setDot(dotList, index, CalendarDayColors.COMPLETED.ordinal)

                } else if (progress in 1..99) {
                    setDot(dotList, index, CalendarDayColors.PARTIAL.ordinal)

                }
            }
        }

    }


    /**
     * Grows the list with NO_WORKOUT as needed. For example, with a size of 3 and an index of 5,
     * slots 3 and 4 are padded and the value is appended at 5.
     */
    private fun setDot(dotList: MutableList<Int>, index: Int, value: Int) {
        while (dotList.size < index) dotList.add(CalendarDayColors.NO_WORKOUT.ordinal)
        if (index < dotList.size) dotList[index] = value else dotList.add(value)
    }

    /**
     * Adds one nutrition cell per meal of the visible day. When there are no meals, or no visible
     * day, it adds one cell with no meal. Each cell carries the day's nutrition aggregate.
     */
    private fun addNutritionCell() {
        val nutritionOrderValue = layoutOrderingList.indexOf(HomeViewType.NUTRITION)
        val workoutOrderValue = layoutOrderingList.indexOf(HomeViewType.WORKOUT)
        // indexOf returns -1 for a missing type. If workout is absent from the ordering, nutrition
        // is never treated as first.
        val shouldAddNutritionFirst = nutritionOrderValue < workoutOrderValue
                && !firstElementDecided

        if (shouldAddNutritionFirst) {
            firstElementDecided = false
        }


        // The log button needs the trainer's macroAuto flag, plus a user who skipped onboarding or
        // has not completed it.
        val showLogCTA = (TrainerRepository.getTrainer()?.trainer?.appConfig?.macroAuto
            ?: false
                ) && ((UserRepository.getCurrentUser()?.user?.onboarding_skipped == true) || (UserRepository.getCurrentUser()?.user?.isOnboardingComplete != true))

        val isMacroCalEnabled = UserRepository.getCurrentUser()?.isMacroExploreEnabled() == true

        // Macros appear only when the trainer has a BMR setting, the BMR call has produced macros,
        // and all three explore flags are enabled for the user.
        val showMacros = TrainerRepository.getTrainer()?.trainer?.bmr != null
                && macros != null
                && isMacroCalEnabled
                && UserRepository.getCurrentUser()?.isExploreEnabled() == true
                && UserRepository.getCurrentUser()?.isExploreNutritionEnabled() == true


        if (visibleDay?.meals.isNullOrEmpty()) {
            cellList.add(
                NutritionCell(
                    NutritionModel(
                        app.getString(R.string.nutrition),
                        null,
                        nutritionAggregateWrap?.map?.get(
                            dayDate
                        )
                    ),
                    shouldAddNutritionFirst,
                    width = screenWidth,
                    showsHomeCardPattern = TrainerRepository.getTrainer()?.trainer?.appConfig?.showsHomeCardPattern
                        ?: true,
                    showLogCTA = showLogCTA,
                    showMacros = showMacros
                )
            )
        } else {
            visibleDay?.meals?.forEach {
                cellList.add(
                    NutritionCell(
                        NutritionModel(
                            app.getString(R.string.nutrition),
                            it,
                            nutritionAggregateWrap?.map?.get(
                                dayDate
                            )
                        ),
                        shouldAddNutritionFirst,
                        width = screenWidth,
                        showsHomeCardPattern = TrainerRepository.getTrainer()?.trainer?.appConfig?.showsHomeCardPattern
                            ?: true,
                        showLogCTA = showLogCTA,
                        showMacros = showMacros
                    )
                )
            }

        }

    }


    /**
     * Adds plan workouts first, then on-demand workouts logged for the day, then at most one
     * placeholder workout card. Finally, a rest card is dropped when real workouts are also
     * present.
     */
    private fun addWorkoutCell() {
        // Only workouts without alternateTo get their own cell. Each one carries the workouts that
        // name it in alternateTo as its alternates.
        visibleDay?.workout?.forEach { woWrap ->
            val alternateWorkouts =
                visibleDay?.workout?.filter { it.alternateTo == woWrap.id }
            if (woWrap.alternateTo.isNullOrEmpty()) {
                val dayId = visibleDay?.dailyId ?: dayDate
                addWorkoutCell(dayId, woWrap, alternateWorkouts)
            }
        }

        //Adding OD workouts to home screen
        val odWorkoutData =
            resourceHashMap["od_workout"]?.resource
        // On-demand workouts for dayDate that come from explore or schedule become Workout objects
        // and go through the same duplicate and type checks as plan workouts.
        if (odWorkoutData != null && odWorkoutData.isSuccessful) {
            val odWorkoutAggregate: ODWorkoutAggregateWrap? =
                odWorkoutData?.data() as? ODWorkoutAggregateWrap
            if (odWorkoutAggregate != null) {
                val dateMap: HashMap<String, ODWorkoutAggregate>? =
                    if (odWorkoutAggregate?.map?.keys?.contains(
                            dayDate
                        ) == true
                    ) {
                        odWorkoutAggregate?.map?.get(
                            dayDate
                        )
                    } else {
                        null
                    }
                if (dateMap != null) {
                    dateMap?.forEach { (_, u) ->
                        if (u.source == WorkoutSource.EXPLORE.value || u.source == WorkoutSource.SCHEDULE.value) {
                            u.meta?.let { wpODNode ->
                                val dayWorkoutDoc = Workout(
                                    id = wpODNode.id,
                                    type = wpODNode.type,
                                    refName = wpODNode.refName,
                                    thumbnail = wpODNode.thumbnail,
                                    subType = wpODNode.subType,
                                    altColor = wpODNode.altColor,
                                    duration = wpODNode.duration,
                                    targetArea = wpODNode.targetArea,
                                    source = u.source ?: WorkoutSource.EXPLORE.value,
                                    nameLocalized = wpODNode.name
                                )

                                addWorkoutCell(dayDate, dayWorkoutDoc)
                            }
                        }

                    }
                }
            }
        }

        // Computed after plan and on-demand workouts are added, so a placeholder is only
        // considered when the day has no workout cell.
        val isWorkoutEmpty = cellList.filterIsInstance<WorkoutCell>().isEmpty()
        // When the plan enables a schedule card for this day, a NOT_ASSIGNED card goes to position
        // 0, the front of the whole home list, ahead of cells already added.
        if (PlanRepository.getActivePlan()?.homeScheduleCardEnabled(dayDate) == true) {
            val workout = Workout()
            workout.type = HomeDataUtils.WorkoutTypes.NOT_ASSIGNED.value
            cellList.add(
                0, WorkoutCell(
                    WorkoutModel(app.getString(R.string.workout), workout),
                    showRedirection = WO_REDIRECTION.PROGRAM
                )
            )
        } else {
            val nowDate = DateHelper.format(
                "yyyyMMdd",
                Date()
            )
            // A positive value means the next schedule has not started yet. A missing plan gives
            // 0.
            val diff = PlanRepository.getActivePlan()?.nextScheduleStartsIn(dayDate) ?: 0
            // The "no workout" variant is offered only when the user setting allows it and the
            // selected day is today.
            val showNoWorkout = UserRepository.getCurrentUser()?.showHomeWorkoutCard() == true
                    && dayDate == nowDate
            if (diff > 0) {
                if (showNoWorkout && isWorkoutEmpty) {
                    val workout = Workout()
                    workout.type = HomeDataUtils.WorkoutTypes.NOT_ASSIGNED.value

                    cellList.add(
                        WorkoutCell(
                            WorkoutModel(app.getString(R.string.workout), workout),
                            showRedirection = WO_REDIRECTION.WORKOUT_FUTURE,
                            daysUntilStart = diff
                        )
                    )
                } else {
                    // Before the schedule starts, this program card is inserted at the front even
                    // when workout cells exist.
                    val workout = Workout()
                    workout.type = HomeDataUtils.WorkoutTypes.NOT_ASSIGNED.value
                    cellList.add(
                        0, WorkoutCell(
                            WorkoutModel(app.getString(R.string.workout), workout),
                            showRedirection = WO_REDIRECTION.PROGRAM_FUTURE,
                            daysUntilStart = diff
                        )
                    )
                }
            } else {
                if (isWorkoutEmpty) {
                    if (showNoWorkout) {
                        val workout = Workout()
                        workout.type = HomeDataUtils.WorkoutTypes.NOT_ASSIGNED.value

                        cellList.add(
                            WorkoutCell(
                                WorkoutModel(app.getString(R.string.workout), workout),
                                showRedirection = WO_REDIRECTION.WORKOUT
                            )
                        )
                    } else {
                        // Past or future days without workouts, and today when the user setting is
                        // off, get a NO_WORKOUT card.
                        val workout = Workout()
                        workout.type = HomeDataUtils.WorkoutTypes.NO_WORKOUT.value
                        cellList.add(
                            WorkoutCell(
                                WorkoutModel(app.getString(R.string.workout), workout)
                            )
                        )
                    }
                }
            }
        }
        // Placeholder cards count as non-rest. A schedule or program card added above therefore
        // also causes the rest card to be removed. Only the first rest card is removed.
        val restDayExists =
            cellList.any { it is WorkoutCell && it.workout?.workout?.type == WorkoutType.REST.value }
        val completeWorkoutExists = cellList.any {
            it is WorkoutCell && it.workout?.workout?.type != WorkoutType.REST.value
        }

        if (restDayExists && completeWorkoutExists) {
            var index =
                cellList.indexOfFirst { it is WorkoutCell && it.workout?.workout?.type == WorkoutType.REST.value }
            if (index > -1) {
                cellList.removeAt(index)
            }
        }
    }

    /**
     * Adds a workout cell unless this workout id already appears as a main or alternate workout in
     * an existing cell. Workouts whose type is not a known HomeDataUtils.WorkoutTypes value are
     * skipped.
     */
    private fun addWorkoutCell(
        dayId: String,
        workout: Workout,
        alts: List<Workout>? = null
    ) {
        if (!cellList.filterIsInstance<WorkoutCell>().any { it.workout?.workout?.id == workout.id }
        ) {

            if (!cellList.filterIsInstance<WorkoutCell>().any {
                    it.altWorkouts?.any { item ->
                        item.workout?.id == workout.id
                    } == true
                }) {

                if (HomeDataUtils.WorkoutTypes.values().any { it.value == workout.type }.not()) {
                    return
                }


                if (
                    (layoutOrderingList.indexOf(HomeViewType.WORKOUT) <
                            layoutOrderingList.indexOf(HomeViewType.NUTRITION))
                    && !firstElementDecided
                ) {
                    firstElementDecided = true
                }

                // The title comes from nameLocalized. Progress is the completed-exercise
                // percentage described in getExercisesProgress.
                val workoutModel =
                    WorkoutModel(
                        workout.nameLocalized,
                        workout,
                        getWorkoutProgress(workout)
                    )

                val freeMainBtnConfig =
                    TrainerRepository.getTrainer()?.trainer?.workoutConfig?.mainWoBtn
                // The trainer's main button setting decides whether alternates are shown as tiles
                // with the main workout among them.
                val btnType = WoMainButtonType.from(freeMainBtnConfig)

                // Alternate titles prefer altNameLocalized and fall back to nameLocalized.
                val altWorkouts = alts?.map {
                    WorkoutModel(
                        if (it.altNameLocalized.isNullOrEmpty()) it.nameLocalized else it.altNameLocalized,
                        it,
                        getWorkoutProgress(it)
                    )
                }?.toMutableList()

                // With tile buttons and at least one alternate, the main workout is placed first
                // among the tiles, but only when it has an altNameLocalized or is a single video.
                altWorkouts?.let { alts ->
                    if (alts.isNotEmpty()) {
                        if (btnType == WoMainButtonType.TILE) {
                            val mainId = workoutModel.workout?.altNameLocalized
                            if (
                                !mainId.isNullOrEmpty() || workoutModel.workout?.isSingleVideo == true
                            ) {
                                alts.add(0, workoutModel)
                            }
                        }


                    }
                }

                cellList.add(
                    WorkoutCell(
                        workoutModel,
                        altWorkouts,
                        TrainerRepository.getTrainer()?.trainer?.workoutConfig?.viewMoreType
                            ?: HomeCardViewType.NO_VIEW_ALL.v,
                        TrainerRepository.getTrainer()?.trainer?.appConfig?.showsHomeCardPattern
                            ?: true,
                        woMainButtonType = btnType
                    )
                )
            }
        }
    }


    /**
     * Looks up progress under "dailyId:workoutId" and falls back to "dayDate:workoutId". Without a
     * visible day, the first key is built with the text "null".
     */
    private fun getWorkoutProgress(workout: Workout?): Double {
        if (workout == null) return 0.0
        var workoutProgress =
            workoutAggregateWrap?.map?.get("${visibleDay?.dailyId}:${workout?.id}")

        if (workoutProgress == null) {
            workoutProgress = workoutAggregateWrap?.map?.get("$dayDate:${workout?.id}")
        }
        return getExercisesProgress(workoutProgress, workout)
    }

    /**
     * Public lookup that uses only the given day id, with no date fallback.
     */
    fun getWorkoutProgress(workout: Workout, dayId: String): Double {
        val workoutProgress =
            workoutAggregateWrap?.map?.get("${dayId}:${workout.id}")
        return getExercisesProgress(workoutProgress, workout)
    }

    /**
     * Completed exercises as a percentage of the exercise count. For example, 3 of 4 gives 75.0. A
     * missing aggregate, a missing workout or a zero count gives 0.0. The result is not capped at
     * 100.
     */
    private fun getExercisesProgress(
        workoutProgress: WorkoutProgress?,
        workout: Workout?
    ) = if (workoutProgress != null && workout != null) {
        val exerciseCount = workoutProgress.exerciseCount?.toDouble() ?: 0.0
        if (exerciseCount == 0.0) {
            0.0
        } else {
            (workoutProgress.completed?.toDouble()
                ?: 0.0) / exerciseCount * 100
        }
    } else {
        0.0
    }

    /**
     * Runs only after today's sync. It re-syncs the previous days when the last recorded sync is
     * at least the configured number of days old. Back-filled days are not today, so their own
     * calls stop here.
     */
    private fun checkBackdatedTrackerSyncRequired(date: Date, source: FitnessTracker) {
        if (!DateHelper.isToday(date.time)) return

        val appConfig = ConfigRepository.getAppConfig()
        // The day count comes from the app config and defaults to 7.
        val syncDayCount = appConfig?.fitnessTrackerInfo?.sync_day_count ?: 7
        var daysDiff = syncDayCount

        // When there is no recorded sync, or the difference cannot be parsed, daysDiff stays at
        // the configured count, so the back-fill runs.
        if (appPreference.last_tracker_sync_time.isNotEmpty()) {
            try {
                daysDiff = DateHelper.getDaysDifference(
                    DateHelper.getCurrentDate("yyyy-MM-dd HH:mm:ss"),
                    appPreference.last_tracker_sync_time,
                    "yyyy-MM-dd HH:mm:ss"
                )
            } catch (e: Exception) {
            }
        }
        if (daysDiff >= syncDayCount && syncDayCount >= 1) {
            // For example, with a count of 3 this syncs the days 1, 2 and 3 before today, each
            // with sendToView set to false.
            repeat(syncDayCount) {
                val nextDate = Calendar.getInstance().addField(Calendar.DATE, -(it + 1))
                val nextDateString =
                    DateHelper.format("yyyyMMdd", nextDate.time)
                if (source == FitnessTracker.FITBIT) {
                    getFitBitHomeData(
                        ActivitiesCell(
                            ArrayList(),
                            nextDateString,
                            source,
                            noActivityText(),
                            showsHomeCardPattern = TrainerRepository.getTrainer()?.trainer?.appConfig?.showsHomeCardPattern
                                ?: true
                        ), false
                    )
                }
                // Google fit
                if (source == FitnessTracker.GOOGLE_FIT) {
                    syncGoogleFitData(
                        ActivitiesCell(
                            ArrayList(),
                            nextDateString,
                            source,
                            noActivityText()
                        ), false
                    )
                }
            }
        }
    }

    /**
     * Returns null, meaning nothing to store, when the distance is missing or zero and energy,
     * flights, move minutes and steps are all missing or zero. Otherwise it returns the same wrap.
     */
    private fun checkForZeroActivity(activityWrap: DayActivityWrap): DayActivityWrap? {
        val dayActivity = activityWrap.dayActivity
        if (dayActivity.distance_travelled == null || dayActivity.distance_travelled == 0.0) {
            val arr = listOf(dayActivity.energy, dayActivity.flights, dayActivity.move_minutes, dayActivity.steps)
            val activities = arr.filter { it != null && it != 0 }
            if (activities.isEmpty()) {
                return null

            }

        }
        return activityWrap
    }

    /**
     * Checks the live connection of the given tracker and adds it to, or removes it from, the
     * profile's wearables accordingly.
     */
    fun updateProfileWearables(tracker: FitnessTracker) {
        var isConnected = false
        isConnected = if (tracker == FitnessTracker.FITBIT) {
            FitBitApiManager.isAuthorized()
        } else {
            GoogleFitApi.checkGoogleFitStatus(app)
        }
        UserRepository.updateProfileWearables(
            if (isConnected) mutableListOf(tracker.value) else mutableListOf(),
            if (isConnected) mutableListOf() else mutableListOf(tracker.value)
        )
    }

    /**
     * Fetches one day from Fitbit on the IO dispatcher, sending the date as yyyy-MM-dd. Any
     * failure goes to the token check. On success the result is parsed, the back-fill is checked
     * and the sync time is recorded.
     */
    fun getFitBitHomeData(item: ActivitiesCell, sendToView: Boolean = true) {
        val date = DateHelper.getDate(item.date, "yyyyMMdd")
        val expectedDateFormat =
            DateHelper.parseDate(date, "yyyy-MM-dd")
        launch(Dispatchers.IO) {
            val result = FitBitApiManager.getUserActivitiesData(
                getFitbitAccessToken(),
                UserRepository.getCurrentUser()?.user?.fitBitInfo?.userId ?: "",
                expectedDateFormat ?: ""
            )
            if (result is Result.Failure) {
                checkForTokenExpiry(result, item)
            } else if (result is Result.Success) {
                try {
                    // A parse exception is swallowed, and the back-fill and sync time still run.
                    parseFitBitActivityResponse(item.date, result, sendToView)
                } catch (e: Exception) {
                }
                checkBackdatedTrackerSyncRequired(date, FitnessTracker.FITBIT)
                trackerSynced()
            }
        }
    }

    /**
     * Turns a Fitbit daily summary into activity models and a day record. Every type except move
     * minutes starts at "0", with goals in dataSourceInfo when they are required.
     */
    private fun parseFitBitActivityResponse(
        date: String,
        result: Result.Success<FitBitUserActivityResponse>,
        sendToView: Boolean = true
    ) {
        val activityList = mutableListOf<ActivityModel>()
        val dayActivity = DayActivityWrap.make(date, FitnessTracker.FITBIT)


        ActivityViewType.values().forEach {
            if (it != ActivityViewType.MOVE_MINUTES) {
                var activityGoal: Float? = null
                if (isActivityGoalRequired()) {
                    activityGoal = getActivityGoal(it)
                }
                activityList.add(
                    ActivityModel(
                        it,
                        getActivityTitle(it),
                        "0",
                        dataSourceInfo = activityGoal?.toString() ?: ""
                    )
                )
            }

        }
        // Steps
        val steps = result.body?.summary?.steps?.toString()?.toDoubleOrNull()
        activityList.find { it.type == ActivityViewType.STEPS }?.let {
            it.subtitle = steps?.format(2) ?: app.getString(R.string.summary_dash)
        }
        activityList.find { it.type == ActivityViewType.STEPS }?.let {
            it.rawValue = steps
        }
        dayActivity.dayActivity.steps = steps?.toInt()

        // Energy burned
        val calories = maxOf(
            0.0,
            (result.body?.summary?.caloriesOut?.toString()?.toDoubleOrNull() ?: 0.0) - (result.body?.summary?.caloriesBMR?.toString()
                ?.toDoubleOrNull() ?: 0.0)
        )
        activityList.find { it.type == ActivityViewType.ENERGY_BURNED }?.let {
            it.subtitle = calories.format(2) ?: app.getString(R.string.summary_dash)
        }
        activityList.find { it.type == ActivityViewType.ENERGY_BURNED }?.let {
            it.rawValue = calories
        }
        dayActivity.dayActivity.energy = calories.toInt()

        // Distance
        val distance =
            result.body?.summary?.distances?.find { it?.activity == "total" }?.distance?.toString()?.toDoubleOrNull()
                ?.times(
                    1000
                )
        activityList.find { it.type == ActivityViewType.DISTANCE_TRAVELLED }?.let {
            it.subtitle = distance?.format(2) ?: app.getString(R.string.summary_dash)
        }
        activityList.find { it.type == ActivityViewType.DISTANCE_TRAVELLED }?.let {
            it.rawValue = distance
        }
        dayActivity.dayActivity.distance_travelled = (distance ?: 0.0).div(1000)

        // Floors
        val flights = result.body?.summary?.floors?.toString()?.toDoubleOrNull()
        activityList.find { it.type == ActivityViewType.FLIGHTS_CLIMBED }?.let {
            it.subtitle = flights?.format(2) ?: app.getString(R.string.summary_dash)
        }
        activityList.find { it.type == ActivityViewType.FLIGHTS_CLIMBED }?.let {
            it.rawValue = flights
        }
        dayActivity.dayActivity.flights = flights?.toInt()

        // Fitbit doesn't have Active minute

        if (sendToView) {
            mActivityData.postValue(Event(getFilteredActivityList(activityList)))
        }
        val trackerConfig = TrainerRepository.getTrainer()?.trainer?.features?.activity_tracking
        if (trackerConfig == true) {
            val activityWrap = checkForZeroActivity(dayActivity)
            activityWrap?.let { DayActivityRepository.updateDayActivity(it) }
        }
    }

    /**
     * Returns the visible day's goal for the type, or null when no day is visible or no goal is
     * set.
     */
    private fun getActivityGoal(value: ActivityViewType): Float? {
        return when (value) {
            ActivityViewType.DISTANCE_TRAVELLED -> {
                visibleDay?.activity?.activityGoals?.distanceGoal
            }
            ActivityViewType.STEPS -> {
                visibleDay?.activity?.activityGoals?.stepsGoals
            }
            ActivityViewType.FLIGHTS_CLIMBED -> {
                visibleDay?.activity?.activityGoals?.flightsGoal
            }
            ActivityViewType.MOVE_MINUTES -> {
                visibleDay?.activity?.activityGoals?.moveMinutesGoals
            }
            ActivityViewType.ENERGY_BURNED -> {
                visibleDay?.activity?.activityGoals?.energyGoal
            }
        }
    }

    /**
     * Goals are attached to activity models only when the visible day's activity is marked as
     * required.
     */
    private fun isActivityGoalRequired(): Boolean {
        return visibleDay?.activity?.required ?: false
    }

    /**
     * An expired token triggers a refresh and a retry. An invalid token clears the saved token.
     * Any other error is dropped without notifying the view.
     */
    private fun checkForTokenExpiry(
        result: Result.Failure<FitBitUserActivityResponse>,
        item: ActivitiesCell
    ) {
        val dataState = result.toFailureDataState<FitBitUserActivityResponse>()
        if (dataState.detailedError.keys.contains(
                "expired_token"
            )
        ) {
            refreshFitBitAccessToken(item)
        } else if (dataState.detailedError.keys.contains("invalid_token")) {
            FitBitApiManager.saveUserAccessToken(null)
        }
    }

    /**
     * Exchanges the stored refresh token for new credentials on the IO dispatcher. A failed
     * refresh clears the token. On success the new credentials are saved and the day is fetched
     * again with sendToView set to false, so the view is not updated by that retry.
     */
    private fun refreshFitBitAccessToken(item: ActivitiesCell) {
        launch(Dispatchers.IO) {
            val request = FitBitRefreshUserTokenRequest(
                "refresh_token",
                UserRepository.getCurrentUser()?.user?.fitBitInfo?.refreshToken ?: ""
            )
            val result = FitBitApiManager.refreshUserAccessToken(request)
            if (result is Result.Failure) {
                FitBitApiManager.saveUserAccessToken(null)
            } else if (result is Result.Success) {
                result.body?.let {
                    FitBitApiManager.saveUserAccessToken(
                        FitBitInfo(
                            it.accessToken,
                            it.refreshToken,
                            it.userId
                        )
                    )
                }
                getFitBitHomeData(item, false)
            }
        }
    }

    /**
     * Builds the Authorization header value from the current user's stored Fitbit access token.
     */
    private fun getFitbitAccessToken(): String {
        return "Bearer ${UserRepository.getCurrentUser()?.user?.fitBitInfo?.accessToken}"
    }

    /**
     * Records the sync time in the "yyyy-MM-dd HH:mm:ss" form that
     * checkBackdatedTrackerSyncRequired parses. Because it runs after that check, the gap is
     * measured against the previous sync.
     */
    private fun trackerSynced() {
        mTrackerRefreshedLive.postValue(Event(true))
        appPreference.last_tracker_sync_time =
            DateHelper.getCurrentDate("yyyy-MM-dd HH:mm:ss")
    }

    /**
     * Re-registers the BMR stream on its mediator. Each emission updates macros on success,
     * rebuilds the home list and then publishes the BMR result.
     */
    private fun fetchBMRMacrosData() {
        val data = MiscRepository.observeBMR()
        _bmrLiveData.removeSource(data)
        _bmrLiveData.addSource(data) {
            // macros is set only when the data is a MacrosWrap. Otherwise an error Resource is
            // published and macros keeps its previous value.
            val bmrResource = if (it.isSuccessful && (it.data() is MacrosWrap)) {
                val macroWrap = it.data() as? MacrosWrap
                macros = macroWrap?.macros
                Resource(it.data())
            } else {
                Resource(it.error())
            }
            // The rebuild runs before the BMR result is posted, so the nutrition cells already
            // reflect the new macros. This is also the rebuild that follows every nutrition
            // update.
            createHomeLayoutList()
            _bmrLiveData.postValue(bmrResource)
        }
    }
}
