/*
 * Backs the workout detail screen. It gathers a workout, its day-wise progress record and the
 * details of every exercise it references through one MediatorLiveData, and once all of them have
 * arrived it builds cell lists for a full view, an exercises tab and a logged reps-and-weights
 * tab. setUp resolves the day key, fetchDayWise subscribes to progress, populateWorkout subscribes
 * once per exercise ref, and prepareList rebuilds every list whenever a source reports, counting
 * responses against sourceCount. Alongside this it reads calories and heart rate from Fitbit or
 * Google Fit into the day-wise local copy, toggles the bookmark, and decides download eligibility
 * and status from trainer config and stored download rows. Alternate exercise choices are kept in
 * ExerciseRepository.altSelectMap and reapplied on each rebuild.
 */
package com.seltafen.fitness.modules.workout.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.seltafen.fitness.modules.workout.cell.workoutDetail.CardioCardDetailCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.CardioCardFooterCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.CardioCardHeaderCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.CardioHeaderCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutBannerCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardExerciseCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.getRepetition
import com.seltafen.fitness.modules.workout.cell.workoutDetail.getWeights
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardFooterCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardHeaderCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardSeperatorCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailExerciseSeparatorCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailHeaderCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutStatsCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutUserRepCell
import com.seltafen.fitness.modules.workout.utils.CardioType
import com.seltafen.fitness.modules.workout.utils.RestAfter
import com.seltafen.fitness.modules.workout.utils.WorkoutDataSource
import com.seltafen.fitness.modules.workout.utils.WorkoutUtils
import com.seltafen.fitness.support.common.DownloadFileEvent
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.extension.roundTo
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.toFailureDataState
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.support.utils.dumpError
import com.seltafen.fitness.support.utils.TimeUnits
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.extension.convertISODate
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.repository.api.FitbuddVimeoApi
import com.seltafen.repository.components.BaseAppInfoWrap
import com.seltafen.repository.components.ExerciseWrap
import com.seltafen.repository.components.FavoriteInfoWrap
import com.seltafen.repository.components.deepCopy
import com.seltafen.repository.components.ODWorkoutAggregateWrap
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.components.WorkoutAggregateWrap
import com.seltafen.repository.components.WorkoutDayWiseWrap
import com.seltafen.repository.components.WorkoutWrap
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.core.AppInfoRepository
import com.seltafen.repository.core.ExerciseData
import com.seltafen.repository.core.ExerciseRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.core.WorkoutDayWiseRepository
import com.seltafen.repository.core.WorkoutRepository
import com.seltafen.repository.data.ExerciseDetail
import com.seltafen.repository.data.ExerciseMeta
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.data.FitBitInfo
import com.seltafen.repository.data.MediaModel
import com.seltafen.repository.data.findLiveClass
import com.seltafen.repository.data.WOGroup
import com.seltafen.repository.data.Workout
import com.seltafen.repository.data.WorkoutFitnessData
import com.seltafen.repository.data.hasEmptyValue
import com.seltafen.repository.data.duration
import com.seltafen.repository.data.WorkoutSetType
import com.seltafen.repository.data.WorkoutSource
import com.seltafen.repository.data.WorkoutType
import com.seltafen.repository.db.dao.DwExerciseDao
import com.seltafen.repository.db.dao.DwWorkoutDao
import com.seltafen.repository.db.entities.DWState
import com.seltafen.repository.db.entities.DwExercise
import com.seltafen.repository.db.entities.DwWorkoutWithDwExercise
import com.seltafen.repository.fitbit.FitBitApiManager
import com.seltafen.repository.model.fitbit.ActivityLogItem
import com.seltafen.repository.model.fitbit.FitBitActivityLogResponse
import com.seltafen.repository.model.fitbit.FitBitRefreshUserTokenRequest
import com.seltafen.repository.model.misc.DownloadVideoRequest
import com.seltafen.repository.model.misc.DownloadVideoResponse
import com.seltafen.repository.model.misc.MediaResponse
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.toberemoved.TAGS
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.Field
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.Moshi
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Calendar
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import timber.log.Timber

/**
 * Most fields are overwritten in place by prepareList on each source update, so exerciseCompleted,
 * currentProgressPercentage and the cell lists describe only the latest complete pass.
 * dwWorkoutDao backs readWorkoutDownloadStatus.
 */
class WorkoutDetailViewModel constructor(
        val videoApi: FitbuddVimeoApi,
        val app: Application,
        private val appPreference: AppPreference,
        internal val dwWorkoutDao: DwWorkoutDao, internal val dwExerciseDao: DwExerciseDao
) : BaseScopeViewModel(app) {

    /**
     * Assigned from the workout's subType in prepareCardioList and read by cardioTotalExercises,
     * so it must be set before that getter is used; any value other than HIIT or LISS makes the
     * total 0.
     */
    var cardioType: String? = null
    var workoutData: Workout? = null
    var isCardio: Boolean? = null
    var selectedDate: String? = null

    /**
     * In this class it is only posted, with false, when the download-URL request fails.
     */
    var loading = MutableLiveData<Event<Boolean>>()
    /**
     * Percentage from 0 to 100, computed from completed over exCount of the day-wise record.
     */
    var currentProgressPercentage = 0.0
    /**
     * Compared with exerciseCompleted to decide completion. It means sets times exercises, a
     * duration for single-video or cardio workouts, and it is set on each qualifying prepareList
     * pass.
     */
    var totalExercisesCount = 0
    /**
     * 0 shows the full list, 1 the exercises tab, 2 the logged reps tab; prepareList replays it so
     * a rebuild keeps the tab the user chose.
     */
    private var selectedTab = 0
    var workoutName: String? = null
    val dayMediatorLiveData = MediatorLiveData<WorkoutDayWiseWrap>()
    /**
     * Every data source (day-wise record, workout, each exercise) is added to this mediator, and
     * setUp treats a null value as a first load.
     */
    private val _workoutLiveData: MediatorLiveData<DataState<List<Cell>>> by lazy { MediatorLiveData() }
    val workoutLiveData: LiveData<DataState<List<Cell>>> get() = _workoutLiveData

    private val _workoutDetailsLiveData: MediatorLiveData<DataState<List<Cell>>> by lazy { MediatorLiveData() }
    val workoutDetailsLiveData: LiveData<DataState<List<Cell>>> get() = _workoutDetailsLiveData

    /**
     * Receives only exercise-load failures in this class; successful lists go out on
     * _workoutLiveData.
     */
    private val _workoutAssignedLiveData: MediatorLiveData<DataState<List<Cell>>> by lazy { MediatorLiveData() }
    val workoutAssignedLiveData: LiveData<DataState<List<Cell>>> get() = _workoutAssignedLiveData

    private val _workoutUserRepsLiveData: MediatorLiveData<DataState<List<Cell>>> by lazy { MediatorLiveData() }
    val workoutUserRepsLiveData: LiveData<DataState<List<Cell>>> get() = _workoutUserRepsLiveData


    /**
     * Holds at most the DAYWISE_PROGRESS and WORKOUT keys. A key counts towards prepareList's
     * readiness even when its stored value is null.
     */
    private val workoutUnitsToResponseMap: MutableMap<WorkoutDataSource, Any?> by lazy { LinkedHashMap() }
    /**
     * A ref is inserted with a null value when its subscription starts and replaced by the detail
     * on success; only non-null entries count as arrived.
     */
    private val exerciseRefToExerciseMap: MutableMap<String, ExerciseDetail?> by lazy { LinkedHashMap() }
    /**
     * Full list: header, optional stats cell, separator, optional banner, then the assigned cells
     * appended at the end of the non-cardio build.
     */
    private val exerciseDetailList: MutableList<Cell> by lazy { ArrayList() }
    /**
     * Exercise cards, separators and rest footers per group; the same cell objects also sit in
     * exerciseDetailList.
     */
    private val exerciseAssignedList: MutableList<Cell> by lazy { ArrayList() }
    /**
     * Cells for the logged reps tab; when it stays empty the user-reps tab is hidden.
     */
    private val exerciseUserRepsList: MutableList<Cell> by lazy { ArrayList() }
    /**
     * Keyed by exercise refPath, so an exercise repeated in a workout appears once; filled while
     * building the assigned list and read by every download check.
     */
    private val exerciseDownloadList: HashMap<String, ExerciseDetail> by lazy { HashMap() }
    /**
     * Media entries returned by the download-URL request, matched to the workout and to exercises
     * by url.
     */
    private val downloadableMediaModelResponse = mutableListOf<MediaResponse>()
    val downloadApiErrorLive = MutableLiveData<Event<Boolean>>()

    /**
     * Number of responses prepareList waits for: 2 for the day-wise record and the workout, plus 1
     * per distinct exercise ref. A workout with three distinct refs needs 5.
     */
    private var sourceCount = 2
    /**
     * Combined with workoutId to form aggregate keys ("dayId:workoutId") and the day-wise record
     * id; updateDayId may replace it with selectedDate.
     */
    var dayId: String? = ""
    var workoutId: String? = ""
    /**
     * Copied onto the workout by the workout getter and DayWiseObserver. launchSource takes this
     * initial value once, at construction, and later assignments to either are independent.
     */
    var source: String = "schedule"
    var launchSource: String = source
    /**
     * Starts at -1 so that isWorkoutCompleted is false before the first build, even though
     * totalExercisesCount starts at 0.
     */
    var exerciseCompleted = -1
    val isWorkoutStatsEditComplete = MutableLiveData(false)
    var shouldShowUserRepsTab = true
    /**
     * Evaluated once when the view model is created, so later trainer config or preference changes
     * are not picked up.
     */
    val shouldRecord: Boolean =
            TrainerRepository.trainer?.trainer?.appConfig?.scRecord == true || appPreference.isTrainerOwner
    /**
     * A single observer instance; adding the same source with the same observer again is a no-op
     * for MediatorLiveData, so repeated fallbacks do not stack.
     */
    private val dayWiseObserver = DayWiseObserver()
    /**
     * Remembers the current day-wise source so that switching days detaches the previous day's
     * stream.
     */
    private var dayWiseSource: LiveData<*>? = null

    /**
     * True only after a build has set both counters to the same value.
     */
    fun isWorkoutCompleted() = totalExercisesCount == exerciseCompleted

    fun isWorkoutInProgress() = exerciseCompleted > 0

    /**
     * The order matters: selectedDate must be set before updateDayId reads it, and dayId must be
     * final before fetchDayWise builds the record id.
     */
    fun setUp(workoutData: Workout?, isCardio: Boolean, selectedDate: String?) {
        this.selectedDate = selectedDate
        this.workoutData = workoutData
        this.isCardio = isCardio
        updateDayId()
        dump("Updated DayId: $dayId WorkoutData: $workoutData")
        // Collected responses are reset only while no list has been published; afterwards existing
        // entries are reused and only new sources are awaited.
        if (_workoutLiveData.value == null) {
            workoutUnitsToResponseMap.clear()
            exerciseRefToExerciseMap.clear()
            sourceCount = 2
        }
        fetchDayWise(isCardio)
    }

    /**
     * Ignores the date that is already selected. Otherwise it sets both the date and dayId and
     * reruns setUp, which subscribes to that day's record.
     */
    fun resetDayId(dayId: String) {
        if (selectedDate == dayId) return
        this.selectedDate = dayId
        this.dayId = dayId
        setUp(workoutData, isCardio == true, selectedDate)
    }

    /**
     * Keeps dayId when it is already final or when the aggregate already has an entry for
     * "dayId:workoutId"; otherwise it switches to selectedDate. Nothing changes if any of the
     * three values is null.
     */
    private fun updateDayId() {
        dump("updateDayId: dayId::: $dayId selectedDate::: $selectedDate")
        if (dayId != null && selectedDate != null && workoutId != null) {
            // A dayId of exactly 8 characters is taken as already resolved, so the aggregate is
            // not consulted.
            if (dayId!!.length == 8) {
                //Already Updated
                return
            }
            // With the default dayId "" and workoutId "w1" the key is ":w1". If no entry matches,
            // dayId becomes selectedDate.
            val key = "$dayId:$workoutId"
            val aggregateWrap = workoutAggregateWrap()
            aggregateWrap?.map?.get(key)?.let {
                dump("updateDayId Has entry in aggregate with key $key")
                return
            }
            this.dayId = selectedDate
        }
    }

    /**
     * Reads the cached value without subscribing; it returns null while the aggregate is unloaded
     * or failed.
     */
    private fun workoutAggregateWrap(): WorkoutAggregateWrap? {
        val aggregateResource = AggregateRepository.observeWorkout().value
        if (aggregateResource?.isSuccessful() != true) return null
        return aggregateResource.data() as WorkoutAggregateWrap?
    }

    /**
     * Same snapshot read for the on-demand aggregate, used by deleteDayWise.
     */
    private fun odWorkoutAggregateWrap(): ODWorkoutAggregateWrap? {
        val aggregateResource = AggregateRepository.observeODWorkout().value
        if (aggregateResource?.isSuccessful() != true) return null
        return aggregateResource.data() as ODWorkoutAggregateWrap?
    }

    fun workoutAggregateObserver() = AggregateRepository.observeWorkout()

    /**
     * Subscribes the mediator to the day-wise record whose id is "dayId:workoutId:workout:planId".
     * Each emission stores the record, resolves the workout and triggers a rebuild.
     */
    private fun fetchDayWise(isCardio: Boolean) {
        // Without an active plan the id uses "free", so such progress is stored under a separate
        // key.
        val planId = PlanRepository.activePlan?.id ?: "free"
        val id = "$dayId:$workoutId:workout:$planId"
        WorkoutDayWiseRepository.getWorkoutDayWiseById(id).also {
            // Detaches the previous day's record so that an old date cannot overwrite the new one.
            dayWiseSource?.let { old -> _workoutLiveData.removeSource(old) }
            dayWiseSource = it
            // MediatorLiveData throws if a source is re-added with a different observer, so the
            // same LiveData is removed before each add.
            _workoutLiveData.removeSource(it)
            _workoutLiveData.addSource(it) { response ->
                val data = if (response.isSuccessful()) response.data() else null
                // A failed response is stored as null, which still fills the DAYWISE_PROGRESS key
                // and lets the build go ahead without progress.
                workoutUnitsToResponseMap[WorkoutDataSource.DAYWISE_PROGRESS] = data
                data?.let { wrap ->
                    workoutData = workoutData ?: wrap.dayWise?.meta
                }
                // The workout comes from setUp or, failing that, the record's meta. If neither
                // exists, the repository workout is observed and DayWiseObserver populates it once
                // it loads.
                workoutData?.let {
                    populateWorkout(it)
                } ?: workoutId?.let { id -> WorkoutRepository.getById(id)?.let { source -> _workoutLiveData.addSource(source, dayWiseObserver) } }
                // Runs on each emission; it returns without building until every source has
                // arrived.
                prepareList(isCardio)
            }
        }
    }

    /**
     * Registers the workout, then starts one exercise-detail subscription per distinct refPath
     * across all groups. Each subscription raises sourceCount, so prepareList waits for all of
     * them.
     */
    private fun populateWorkout(workout: Workout) {
        workoutUnitsToResponseMap[WorkoutDataSource.WORKOUT] = workout
        workout.woGroups?.forEach { group ->
            group.exerciseMetaList?.forEach { exerciseMeta ->
                exerciseMeta.refPath?.takeIf {
                    // A ref already in the map, from an earlier group or an earlier call, is
                    // skipped, so it is neither counted nor subscribed twice.
                    !exerciseRefToExerciseMap.containsKey(it)
                }?.let { ref ->
                    exerciseRefToExerciseMap[ref] = null
                    // The same remove-then-add pattern as fetchDayWise avoids the exception for an
                    // observer that differs from the one already registered.
                    ExerciseRepository.get(ref).also { liveData ->
                        _workoutLiveData.removeSource(liveData)
                        _workoutLiveData.addSource(liveData) { response ->
                            if (response.isSuccessful()) {
                                // Storing a non-null detail is what makes the ref count towards
                                // readiness in prepareList.
                                exerciseRefToExerciseMap[ref] = (response.data() as ExerciseWrap?)?.exDetail
                                prepareList(workout.type == WorkoutType.CARDIO.value)
                            } else {
                                // A failed exercise posts a failure to both the main and the
                                // assigned list, and its ref stays unresolved, so prepareList
                                // cannot qualify until it succeeds.
                                _workoutLiveData.postValue(response.error().toFailureDataState())
                                _workoutAssignedLiveData.postValue(response.error().toFailureDataState())
                            }
                        }
                    }
                    // Raised synchronously while subscribing. Sources that reply immediately call
                    // prepareList early, but the count check stops the build until the loop has
                    // finished.
                    sourceCount++
                }
            }
        }
        // Covers the case where every ref was already resolved before this call.
        prepareList(workout.type == WorkoutType.CARDIO.value)
    }

    /**
     * Rebuilds all cell lists only when every awaited source is present, then publishes according
     * to the selected tab. It runs again on each later emission.
     */
    fun prepareList(isCardio: Boolean) {
        // Example: both map keys present plus 2 of 3 exercises resolved gives 4 against a
        // sourceCount of 5, so nothing is built yet.
        val size = workoutUnitsToResponseMap.size + exerciseRefToExerciseMap.filter { it.value != null }.size
        dump("prepareList s=$size sourceCount=$sourceCount")
        if (size == sourceCount) {
            dump("prepareList qualified")
            // The lists are refilled from scratch, so cells mutated earlier (for example by
            // switchToAlternate) are replaced by fresh ones.
            exerciseDetailList.clear()
            exerciseAssignedList.clear()
            exerciseDownloadList.clear()
            exerciseUserRepsList.clear()
            // Cardio uses duration totals. Single-video workouts use totalDuration, or duration
            // when totalDuration is 0 or missing. Other workouts use sets times exercises.
            totalExercisesCount = if (isCardio) {
                prepareCardioList()
                cardioTotalExercises
            } else {
                prepareWorkoutList()
                prepareWorkoutListForUserReps()
                // The reps tab is built before this merge but is kept separately; only the
                // assigned cells join the full list.
                exerciseDetailList.addAll(exerciseAssignedList)
                // The stats cell is told whether to offer the reps tab, which depends on at least
                // one group having exercises.
                shouldShowUserRepsTab = exerciseUserRepsList.isNotEmpty()
                val wCell = exerciseDetailList.filterIsInstance<WorkoutStatsCell>().firstOrNull()
                wCell?.apply { showTabs = shouldShowUserRepsTab }
                if (workout.isSingleVideo == true) (if ((workout.totalDuration ?: 0) != 0) workout.totalDuration ?: 0
                        else workout.duration ?: 0) else workoutTotalExercises
            }

            // Tabs exist only on a completed workout's stats cell; without it the tab falls back
            // to the full list.
            val wCell = exerciseDetailList.filterIsInstance<WorkoutStatsCell>()
            if (wCell.getOrNull(0) == null) {
                selectedTab = 0
            }
            // Replaying the tab keeps the user's current view after a background rebuild.
            when (selectedTab) {
                1 -> requestExerciseList()
                2 -> requestRepAndWeightList()
                else -> _workoutLiveData.postValue(DataState.Success(exerciseDetailList))
            }
        }
    }

    /**
     * When a stats cell is present, the first three cells are header, stats cell and separator;
     * they are kept as the fixed top and the assigned exercise cells are appended below.
     */
    fun requestExerciseList() {
        selectedTab = 1
        _workoutLiveData.postValue(DataState.Success(exerciseDetailList.subList(0, 3).toMutableList().also {
            it.addAll(exerciseAssignedList)
        }))
    }

    /**
     * Same fixed top as requestExerciseList, followed by the logged reps cells.
     */
    fun requestRepAndWeightList() {
        selectedTab = 2
        _workoutLiveData.postValue(DataState.Success(exerciseDetailList.subList(0, 3).toMutableList().also {
            it.addAll(exerciseUserRepsList)
        }))
    }

    /**
     * Builds the cardio header, an optional stats block and the cards for the subtype. Progress is
     * used only when the aggregate lists this day and workout.
     */
    private fun prepareCardioList() {
        val wo = workout
        val workoutAggregatedWrap = workoutAggregateWrap()
        // Progress is ignored unless the aggregate has the "dayId:workoutId" entry, so a stale
        // record alone does not mark cardio progress.
        val dayWiseWrap = when {
            workoutAggregatedWrap?.map?.get("$dayId:$workoutId") != null -> workOutWiseProgress
            else -> null
        }
        exerciseCompleted = dayWiseWrap?.dayWise?.completed ?: 0
        // Example: completed 3 with exCount 12 gives 300 / 12 = 25.0. A missing or zero exCount
        // divides by 1.
        currentProgressPercentage = ((dayWiseWrap?.dayWise?.completed ?: 0) * 100) / Math.max(1, dayWiseWrap?.dayWise?.exCount ?: 1).toDouble()
        workoutName = wo.nameLocalized
        exerciseDetailList.add(CardioHeaderCell(wo.descLocalized, wo.nameLocalized, currentProgressPercentage))
        cardioType = wo.subType
        // The stats cell appears only when completed equals exCount, that is, on a finished
        // workout.
        if (dayWiseWrap?.dayWise != null && exerciseCompleted == dayWiseWrap.dayWise?.exCount) {
            dayWiseWrap.dayWise.run {
                exerciseDetailList.add(WorkoutStatsCell(
                        start_time,
                        duration,
                        cals,
                        avg_hr,
                        min_hr,
                        max_hr,
                        notes,
                        feedback,
                        false
                ))
            }
            // A finished workout gets the smaller gap under its stats block; otherwise a larger
            // gap follows the header.
            exerciseDetailList.add(WorkoutDetailCardSeperatorCell(R.dimen.dimen_15))
        } else {
            exerciseDetailList.add(WorkoutDetailCardSeperatorCell(R.dimen.dimen_30))
        }
        // Any other subtype adds no cards.
        when (wo.subType) {
            CardioType.HIIT.value -> {
                createHiitExercisesList(wo)
            }
            CardioType.LISS.value -> {
                createLissExercisesList(wo)
            }
        }
    }

    /**
     * Duration card followed by the target heart-rate range.
     */
    private fun createLissExercisesList(wo: Workout) {
        exerciseDetailList.add(CardioCardHeaderCell(app.getString(R.string.duration)))
        exerciseDetailList.add(CardioCardDetailCell(wo.duration, TimeUnits.MIN.value, null, null, false))
        exerciseDetailList.add(CardioCardFooterCell(app.getString(R.string.cardio_target_hr_title), false))
        // The values are joined with spaced dashes, so [120, 150] becomes "120  -  150"; a null
        // list gives a null range.
        val hrRange = wo.targetHeartRate?.joinToString("  -  ")
        exerciseDetailList.add(CardioCardDetailCell(null, null, hrRange, null, true))
    }

    /**
     * Cards in order: total duration, rounds, optional warm-up, high intensity, steady state,
     * optional cool-down. The boolean on the steady-state cells depends on whether a cool-down
     * follows.
     */
    private fun createHiitExercisesList(wo: Workout) {
        exerciseDetailList.add(CardioCardHeaderCell(app.getString(R.string.duration)))
        // Relies on cardioType having been set from subType just before in prepareCardioList.
        exerciseDetailList.add(CardioCardDetailCell(cardioTotalExercises, TimeUnits.MIN.value, null, null, false))
        exerciseDetailList.add(CardioCardFooterCell(app.getString(R.string.cardio_rounds_title), true))
        // rounds is rounded to 2 decimals and then truncated, so 3.999 shows 4 and 3.5 shows 3.
        exerciseDetailList.add(CardioCardDetailCell(wo.rounds?.roundTo(2)?.toInt(), null, null, null, false))
        // The elvis binds tighter than the comparison, so a missing warm-up counts as 0 and its
        // cards are skipped.
        if (wo.warmUp?.duration() ?: 0 > 0) {
            exerciseDetailList.add(CardioCardFooterCell(app.getString(R.string.warmup), true))
            exerciseDetailList.add(CardioCardDetailCell(wo.warmUp?.duration(), TimeUnits.MIN.value, null, null, false))
        }
        exerciseDetailList.add(CardioCardFooterCell(wo.highIntensity?.title, true))
        val hrRange = wo.highIntensity?.targetHeartRate?.joinToString("  -  ")
        exerciseDetailList.add(CardioCardDetailCell(
                wo.highIntensity?.duration(), TimeUnits.SEC.value,
                hrRange, app.getString(R.string.cardio_heart_rate_suffix), false))

        // The steady-state footer flag is true only when a cool-down block comes next.
        exerciseDetailList.add(CardioCardFooterCell(wo.steadyState?.title, (wo.coolDown?.duration() ?: 0) > 0))
        val hrRange1 = wo.steadyState?.targetHeartRate?.joinToString("  -  ")
        exerciseDetailList.add(CardioCardDetailCell(
                wo.steadyState?.duration(), TimeUnits.SEC.value,
                hrRange1, app.getString(R.string.cardio_heart_rate_suffix),
                (wo.coolDown?.duration() ?: 0) <= 0))
        // Cool-down cards appear only for a positive duration.
        if (wo.coolDown?.duration() ?: 0 > 0) {
            exerciseDetailList.add(CardioCardFooterCell(app.getString(R.string.cooldown), false))
            exerciseDetailList.add(CardioCardDetailCell(wo.coolDown?.duration(), TimeUnits.MIN.value, null, null, true))
        }
    }

    /**
     * Builds the non-cardio header, optional stats block, optional banner and every group's
     * assigned cells, then inserts the header at the top.
     */
    private fun prepareWorkoutList() {
        val wo = workout
        // Target-area ids are translated through the tag list; ids without a tag value are
        // dropped.
        val tags = TagsRepository.getTagWrap(TAGS.TARGETAREAS.value)
        val targetAreas = arrayListOf<String>()
        val dayWiseWrap = workOutWiseProgress
        exerciseCompleted = dayWiseWrap?.dayWise?.completed ?: 0
        currentProgressPercentage = ((dayWiseWrap?.dayWise?.completed ?: 0) * 100) / Math.max(1, dayWiseWrap?.dayWise?.exCount ?: 1).toDouble()
        wo.targetArea?.forEach {
            tags?.valueOf(it)?.let { value -> targetAreas.add(value) }
        }
        workoutName = wo.nameLocalized

        // The stats block needs a record whose completed count equals exCount.
        if (dayWiseWrap?.dayWise != null && exerciseCompleted == dayWiseWrap.dayWise?.exCount) {
            dayWiseWrap.dayWise.run {
                exerciseDetailList.add(WorkoutStatsCell(
                        start_time,
                        duration,
                        cals,
                        avg_hr,
                        min_hr,
                        max_hr,
                        notes,
                        feedback,
                        true
                ))
            }
            exerciseDetailList.add(WorkoutDetailCardSeperatorCell(R.dimen.dimen_15))
        } else {
            exerciseDetailList.add(WorkoutDetailCardSeperatorCell(R.dimen.dimen_30))
        }

        // The second argument is true when neither the first media url nor mediaBGOff's url is
        // available.
        if (wo.isSingleVideo == true) exerciseDetailList.add(WorkoutBannerCell(wo.thumbnail
                ?: "", (wo.media?.firstOrNull()?.url ?: wo.mediaBGOff?.url).isNullOrEmpty()))
        // Each group adds a header, a notes or blank separator, its exercises, and a gap before
        // the next group.
        wo.woGroups?.forEachIndexed { gIndex, group ->
            exerciseAssignedList.add(WorkoutDetailCardHeaderCell(group.sets ?: 0, group.type, group.duration))
            // The notes separator carries the group notes; blank notes give a plain separator.
            if (!group.notes.isNullOrEmpty()) exerciseAssignedList.add(WorkoutDetailExerciseSeparatorCell(group.notes))
            else exerciseAssignedList.add(WorkoutDetailExerciseSeparatorCell(null))
            prepareExercises(group, gIndex)
            // No trailing gap after the last group.
            if (gIndex != wo.woGroups?.lastIndex)
                exerciseAssignedList.add(WorkoutDetailCardSeperatorCell(R.dimen.dimen_30))
        }
        // Looked up by workout id and selected date in the trainer's live class map; null when
        // there is no trainer or no workout id.
        val liveClass = workoutId?.let { id ->
            TrainerRepository.trainer?.trainer?.liveClassMap?.findLiveClass(id, selectedDate)
        }
        // Inserted at index 0 after everything else, so the header always comes first in the full
        // list.
        exerciseDetailList.add(0, WorkoutDetailHeaderCell(
                wo.descLocalized, wo.duration, wo.intensity, wo.nameLocalized,
                targetAreas, currentProgressPercentage, liveClass))
    }

    /**
     * Recomputes progress like prepareWorkoutList and builds the reps tab, which shows logged
     * values per exercise.
     */
    private fun prepareWorkoutListForUserReps() {
        val wo = workout
        val tags = TagsRepository.getTagWrap(TAGS.TARGETAREAS.value)
        val targetAreas = arrayListOf<String>()
        val dayWiseWrap = workOutWiseProgress
        exerciseCompleted = dayWiseWrap?.dayWise?.completed ?: 0
        currentProgressPercentage = ((dayWiseWrap?.dayWise?.completed ?: 0) * 100) / Math.max(1, dayWiseWrap?.dayWise?.exCount ?: 1).toDouble()
        wo.targetArea?.forEach {
            tags?.valueOf(it)?.let { value -> targetAreas.add(value) }
        }
        workoutName = wo.nameLocalized


        // Groups without exercises add nothing, so a workout without any exercises hides the reps
        // tab.
        wo.woGroups?.forEachIndexed { gIndex, group ->
            val exercises = group.exerciseMetaList
            if (!exercises.isNullOrEmpty()) {
                exerciseUserRepsList.add(WorkoutDetailCardHeaderCell(group.sets ?: 0, group.type, group.duration))
                exerciseUserRepsList.add(WorkoutDetailExerciseSeparatorCell(null))
                prepareExercisesForUserReps(exercises, gIndex, group)
            }
        }
    }

    /**
     * Adds one card per cached exercise, followed by rest footers or separators according to the
     * group's restAfter mode, and a closing after-circuit rest footer when enabled.
     */
    private fun prepareExercises(group: WOGroup, groupIndex: Int) {
        // True when after-circuit rest is enabled and at least one value is positive; it controls
        // the extended "in between" text and the bottom bar.
        val showBottomTab = group.restAfterCircuitEnable == true
                && group.restAfterCircuit?.filter { it > 0 }.isNullOrEmpty().not()
        // Plural label for the group's set count (rounds for circuits); a missing count uses 1.
        val roundedDuration = when (group.type) {
            WorkoutSetType.CIRCUIT.value -> app.resources.getQuantityString(R.plurals.rounds, group.sets
                    ?: 1)
            else -> app.resources.getQuantityString(R.plurals.sets, group.sets ?: 1)
        }
        // Always singular, used in the "after last" footer.
        val circuitRoundedDuration = when (group.type) {
            WorkoutSetType.CIRCUIT.value -> app.resources.getQuantityString(R.plurals.rounds, 1)
            else -> app.resources.getQuantityString(R.plurals.sets, 1)
        }
        // An exercise whose data is not in the repository cache is skipped, together with its rest
        // cells.
        group.exerciseMetaList?.forEachIndexed { index, exMeta ->
            //get exData from cache
            ExerciseRepository.getCachedData(exMeta.refPath!!)?.let { exWrap ->
                val exerciseData = ExerciseRepository.altSelectMap[Pair(groupIndex, index)]
                        ?: ExerciseData(exMeta, exWrap)
                // A prior alternate choice for this group and position wins over the workout's own
                // exercise, so the choice survives rebuilds.
                val exerciseMeta = exerciseData.exMeta
                val exerciseWrap = exerciseData.exWrap

                // Reps, weights and side come from the shown meta, which may be the alternate's.
                val repetitions: String? = getRepetition(exerciseMeta)
                val weightRep: String? = getWeights(exerciseMeta)
                // A side of "none" shows as empty; a missing side falls back to the exercise's own
                // side.
                val side = if (exerciseMeta.side == "none") "" else exerciseMeta.side
                        ?: exerciseWrap.exDetail.side
                // alternates of the default exercise, minus those hidden by the workout
                val alts = if (exMeta.overrideAltTracking != true) {
                    // Without override tracking, every alternate of the default exercise is
                    // offered.
                    exWrap.exDetail.alts ?: emptyList()
                } else {
                    // With override tracking, alternates whose override has show == false are
                    // removed from the default list.
                    val hiddenAlts = exMeta.overrideAlts?.filter {
                        it.value.show == false
                    }?.keys ?: emptySet()
                    val showAlts =
                        exWrap.exDetail.alts.orEmpty().minus(hiddenAlts)
                    showAlts
                }
                // showAltSelected is true when the shown exercise is not the cached default,
                // meaning an alternate is active.
                exerciseAssignedList.add(
                    WorkoutDetailCardExerciseCell(
                        exerciseWrap.exDetail.thumbnail,
                        exerciseWrap.exDetail.nameLocalized, exerciseMeta.ref_type
                            ?: exerciseWrap.exDetail.type,
                        repetitions, weightRep, side, exerciseMeta.refPath!!, groupIndex,
                        index, showAlts = exMeta.hideAllAlts != true && alts.isNotEmpty(),
                        showAltSelected = exerciseWrap.id != exWrap.id, altExData = exerciseData
                    )
                )
                // Download checks always use the default exercise's detail, even when an alternate
                // is displayed.
                exMeta.refPath?.let { exerciseDownloadList[it] = exWrap.exDetail }
                // SET puts the group rest after the last exercise only; EXERCISE uses each
                // exercise's own rest; any other mode adds plain separators between exercises.
                when (group.restAfter) {
                    // With group rest [30, 45] the footer after the last exercise reads "30 - 45"
                    // followed by the sec string.
                    RestAfter.SET.value -> {
                        if (index == group.exerciseMetaList?.lastIndex!!) {
                            // Only positive values decide whether a footer is shown, but the
                            // footer text joins the full list, including zeros.
                            val rest = group.rest?.filter { rest -> rest > 0 }
                            if (rest.isNullOrEmpty().not()) {
                                exerciseAssignedList.add(WorkoutDetailExerciseSeparatorCell(null))
                                exerciseAssignedList.add(
                                    WorkoutDetailCardFooterCell(
                                        "${group.rest?.joinToString(" - ")} ${app.getString(R.string.sec)}",
                                        showBottomTab,
                                        extendedText = if (showBottomTab) "${app.getString(R.string.inbetween)} $roundedDuration" else ""
                                    )
                                )
                            } else if (exerciseAssignedList.last() is WorkoutDetailCardExerciseCell) {
                                (exerciseAssignedList.last() as WorkoutDetailCardExerciseCell).showBottomBar = showBottomTab
                            }
                        } else {
                            // Exercises before the last one are divided by plain separators in SET
                            // mode.
                            exerciseAssignedList.add(WorkoutDetailExerciseSeparatorCell(null))
                        }
                    }
                    // The last exercise gets a footer with the extended text; earlier ones get
                    // their own rest footer or a separator.
                    RestAfter.EXERCISE.value -> {
                        if (index == group.exerciseMetaList?.lastIndex!!) {
                            val rest = exMeta.rest?.filter { rest -> rest > 0 }
                            if (rest.isNullOrEmpty().not()) {
                                exerciseAssignedList.add(WorkoutDetailExerciseSeparatorCell(null))
                                exerciseAssignedList.add(
                                    WorkoutDetailCardFooterCell(
                                        "${exMeta.rest?.joinToString(" - ")} ${app.getString(
                                            R.string.sec
                                        )}",
                                        showBottomTab, extendedText = if (showBottomTab) "${app.getString(
                                            R.string.inbetween
                                        )} $roundedDuration" else ""
                                    )
                                )
                            } else if (exerciseAssignedList.last() is WorkoutDetailCardExerciseCell) {
                                (exerciseAssignedList.last() as WorkoutDetailCardExerciseCell).showBottomBar = showBottomTab
                            }
                        } else {
                            // Non-final exercises with a positive rest get a footer with the flag
                            // set to true instead of a separator.
                            val rest = exMeta.rest?.filter { rest -> rest > 0 }
                            if (rest.isNullOrEmpty().not()) {
                                exerciseAssignedList.add(
                                    WorkoutDetailCardFooterCell(
                                        "${exMeta.rest?.joinToString(" - ")} ${app.getString(
                                            R.string.sec
                                        )}", true
                                    )
                                )
                            } else {
                                exerciseAssignedList.add(WorkoutDetailExerciseSeparatorCell(null))
                            }

                        }
                    }

                    else -> {
                        // Other modes add nothing after the last exercise.
                        if (index != group.exerciseMetaList?.lastIndex!!) {
                            exerciseAssignedList.add(WorkoutDetailExerciseSeparatorCell(null))
                        }
                    }
                }
            }
        }
        // Closes the group with the after-circuit rest, for example "60 - 90" plus the sec string,
        // with "after last" and the singular round or set label.
        if (group.restAfterCircuitEnable == true && group.restAfterCircuit?.filter { rest -> rest > 0 }.isNullOrEmpty().not())
            exerciseAssignedList.add(WorkoutDetailCardFooterCell("${group.restAfterCircuit?.joinToString(" - ")} ${app.getString(R.string.sec)}",
                    false, true, "after last $circuitRoundedDuration"))
    }

    /**
     * Adds one reps cell per resolved exercise with the values logged for this day, grouped under
     * a per-position log key.
     */
    private fun prepareExercisesForUserReps(exercises: List<ExerciseMeta>?, groupIndex: Int, group: WOGroup) {
        exercises?.forEachIndexed { index, exMeta ->
            getExercise(exMeta.refPath)?.let { exercise ->
                val exerciseData = ExerciseRepository.getCachedData(exMeta.refPath!!)
                // The id of the cached default exercise; logs against it, or without an eid, show
                // no alternate name.
                val defaultExerciseRef = exerciseData?.id
                val repetitions: String? = getRepetition(exMeta)
                val weightRep: String? = getWeights(exMeta)
                val trackedRep = arrayListOf<Int>()
                val trackedWeight = arrayListOf<Double>()
                val trackedTime = arrayListOf<Int>()
                val trackedExerciseRef = arrayListOf<String>()
                val trackedExerciseRepType = arrayListOf<String>()
                // Position of this meta among same-ref metas in the group. Example: A, B, A gives
                // metaIndex 1 for the second A.
                val remMetas = exercises.filter { it.refPath == exMeta.refPath }
                val metaIndex = remMetas.indexOf(exMeta)
                workOutWiseProgress?.dayWise?.log?.let { logs ->
                    var key = "${exMeta.refPath}:group$groupIndex"
                    // The log key is "ref:groupN", with ":index" added for repeats, so the second
                    // A in group 1 reads "A:group1:1".
                    if (metaIndex > 0) {
                        key = "$key:$metaIndex"
                    }
                    logs[key]?.forEach { log ->
                        trackedExerciseRepType.add(log.ref_type.takeIf { !it.isNullOrEmpty() }
                                ?: (exMeta.ref_type ?: exercise.type ?: ""))
                        // Each log entry adds one value to every tracked list, so the lists stay
                        // index-aligned per set.
                        trackedRep.add(log.value)
                        // Weights go through localUnit("weight") before being shown.
                        trackedWeight.add(log.weight.localUnit("weight"))
                        trackedTime.add(log.duration)
                        // Only entries logged against another exercise keep its name; default
                        // entries get an empty name.
                        val name = when {
                            log.eid.isNullOrEmpty() || log.eid == defaultExerciseRef -> ""
                            else -> log.name ?: ""
                        }
                        trackedExerciseRef.add(name)
                    }
                    // When all logged ids equal the default (or there are no ids), the names are
                    // cleared entirely, so the cell shows no alternate labels.
                    logs[key]?.map { it.eid.orEmpty().takeIf { eid -> eid.isNotEmpty() } ?: defaultExerciseRef }?.toSet()?.run {
                        if (isEmpty() || (size == 1 && first() == defaultExerciseRef)) trackedExerciseRef.clear()
                    }
                }
                // Unlike the assigned list, "none" is checked after the fallback, so a "none"
                // coming from the exercise itself is also blanked.
                val side = (exMeta.side ?: exercise.side).let { if (it == "none") "" else it }
                exerciseUserRepsList.add(WorkoutUserRepCell(
                        exercise.thumbnail, exercise.nameLocalized, exMeta.ref_type
                        ?: exercise.type, repetitions, weightRep,
                        side, exMeta.refPath!!, trackedRep, trackedWeight, trackedTime, trackedExerciseRef,
                        trackedExerciseRepType,
                        groupIndex, index == exercises.lastIndex, group, metaIndex))
                // The last exercise of a group ends with a separator built with false.
                if (index == exercises.lastIndex)
                    exerciseUserRepsList.add(WorkoutDetailExerciseSeparatorCell(null, false))
                else exerciseUserRepsList.add(WorkoutDetailExerciseSeparatorCell(null))
            }
        }
    }

    /**
     * Clears today's progress for this workout from both aggregates and deletes the day-wise
     * record. It does nothing when progress is 0.
     */
    fun deleteDayWise() {
        if (currentProgressPercentage == 0.0) return
        val key = "$dayId:$workoutId"
        workoutAggregateWrap()?.run {
            // The aggregate map is changed in place and the whole wrap is written back.
            map.remove(key)
            AggregateRepository.overwrite(this)
        }
        odWorkoutAggregateWrap()?.let {
            // The on-demand aggregate is keyed by day first, then by workout id.
            it.map[dayId]?.remove(workoutId)
            AggregateRepository.overwrite(it)
        }
        workOutWiseProgress?.let {
            WorkoutDayWiseRepository.delete(it)
        }
    }

    /**
     * Null until the day-wise source has responded successfully.
     */
    val workOutWiseProgress: WorkoutDayWiseWrap?
        get() = workoutUnitsToResponseMap[WorkoutDataSource.DAYWISE_PROGRESS] as WorkoutDayWiseWrap?

    val workout: Workout
        get() = (workoutData ?: (workoutUnitsToResponseMap[WorkoutDataSource.WORKOUT] as? Workout ?: Workout())).apply {
            // Writes workoutId and source onto the resolved object on every read, so workoutData
            // itself is mutated. With nothing loaded it returns a fresh empty Workout.
            if (id.isNullOrEmpty()) id = workoutId
            source = this@WorkoutDetailViewModel.source
        }

    /**
     * Null both for refs that are still loading and for unknown refs.
     */
    private fun getExercise(exerciseRef: String?) = exerciseRef?.let { exerciseRefToExerciseMap[it] }

    /**
     * Example: groups of 3 sets × 4 exercises and 2 sets × 2 exercises give 12 + 4 = 16.
     */
    val workoutTotalExercises: Int
        get() = workout.woGroups?.sumOf { (it.sets ?: 0) * (it.exerciseMetaList?.size ?: 0) } ?: 0

    private val cardioTotalExercises: Int
        get() {
            val wo = workout
            when (cardioType) {
                CardioType.HIIT.value -> {
                    // HIIT total = warm-up + rounds × (high + steady) + cool-down, truncated.
                    // Example: 5 + 4.0 × (30 + 60) + 5 = 370.
                    return (wo.warmUp?.duration() ?: 0) +
                            ((wo.rounds?.times(((wo.highIntensity?.duration() ?: 0) + (wo.steadyState?.duration()
                            ?: 0))))?.toInt() ?: 0) + (wo.coolDown?.duration() ?: 0)
                }
                // LISS uses the workout duration, or 0 when it is missing.
                CardioType.LISS.value -> {
                    return (wo.duration ?: 0)
                }
                else -> return 0
            }
        }


    /**
     * Builds the bearer header from the stored Fitbit token; without one the header contains
     * "null".
     */
    private fun getFitbitAccessToken() =
            "Bearer ${UserRepository.currentUser?.user?.fitBitInfo?.accessToken}"

    /**
     * Runs on IO and fetches Fitbit activities since the workout start. Failures go to token
     * handling; a success is parsed, and a parse exception posts the not-available error.
     */
    fun getFitnessDataViaFitBit(workoutDuration: Int?, startCal: Calendar) {
        launch(Dispatchers.IO) {
            when (val response = FitBitApiManager.getActivityLogsFrom(getFitbitAccessToken(), UserRepository.currentUser?.user?.fitBitInfo?.userId
                    ?: "", DateHelper.format(startCal.time, "yyyy-MM-dd'T'HH:mm:ss"))) {
                is Result.Failure -> checkForTokenExpiry(response, workoutDuration, startCal)
                is Result.Success -> try {
                    parseFitbitFitnessData(response.body, workoutDuration, startCal)
                }catch (e:Exception){
                    mFitnessTrackerData.postValue(Resource(Exception(app.getString(R.string.woSyncNotAvailable))))
                }
            }
        }
    }

    /**
     * Picks the longest Fitbit activity that ends before the workout's end plus five minutes and
     * copies its calories and average heart rate into the result and the day-wise local copy.
     */
    private fun parseFitbitFitnessData(body: FitBitActivityLogResponse?, workoutDuration: Int?, startCal: Calendar) {
        val limitHeartRateRead = Calendar.getInstance()
        // Example: a start of 10:00 with workoutDuration 1800 seconds gives a limit of 10:35:00;
        // without a duration the limit is 10:05:00.
        limitHeartRateRead.time = startCal.time
        //Allow heart rate sync for 5 min after completion
        limitHeartRateRead.add(Calendar.SECOND, if (workoutDuration != null) 5 * 60 + workoutDuration else 5 * 60)
        val fitnessData = WorkoutFitnessData()
        // Activities missing a start time or a duration are excluded.
        val item: ActivityLogItem? = body?.activities?.filter {
            if (it?.startTime != null && it.duration != null) {
                val endTimeCal = Calendar.getInstance()
                // Fitbit durations are in milliseconds and are converted to seconds before being
                // added to the start.
                val duration = (it.duration ?: 0L) / 1000
                it.startTime?.let { time -> convertISODate(time) }?.let { date -> endTimeCal.time = date }
                endTimeCal.add(Calendar.SECOND, duration.toInt())
                endTimeCal.before(limitHeartRateRead)
            } else {
                false
            }
        }?.maxByOrNull { it?.duration ?: 0L }
        // With no qualifying activity nothing is copied, and the data stays empty.
        item?.also {
            fitnessData.calories = it.calories
            // Calories are passed through their string form and localeDouble, then truncated; a
            // missing value stores 0.
            WorkoutDayWiseRepository.localCopy?.dayWise?.cals = it.calories?.let { calories -> calories.toString().localeDouble().toInt() } ?: 0
            fitnessData.heartRateAvg = it.averageHeartRate
            WorkoutDayWiseRepository.localCopy?.dayWise?.avg_hr = it.averageHeartRate?.let { avgHr -> avgHr.toString().localeDouble().toInt() }
                    ?: 0
        }

        // An incomplete result is reported as the not-available error rather than posting partial
        // data.
        if (fitnessData.hasEmptyValue()) {
            mFitnessTrackerData.postValue(Resource(Exception(app.getString(R.string.woSyncNotAvailable))))
        } else {
            mFitnessTrackerData.postValue(Resource(fitnessData))
        }
    }

    /**
     * Looks only at the keys of the detailed error map. Any other failure posts nothing to
     * mFitnessTrackerData.
     */
    private fun checkForTokenExpiry(response: Result.Failure<FitBitActivityLogResponse>, workoutDuration: Int?, startCal: Calendar) {
        val errorState = response.toFailureDataState<Nothing>() as DataState.Failure
        val map = errorState.detailedError.keys
        when {
            // An expired token triggers a refresh, which retries the fetch afterwards.
            map.contains("expired_token") -> {
                refreshFitBitAccessToken(workoutDuration, startCal)
            }
            // An invalid token is cleared, so later calls lack a token until the user reconnects.
            map.contains("invalid_token") -> {
                //User's access Token is invalid
                FitBitApiManager.saveUserAccessToken(null)
            }
        }
    }

    /**
     * Exchanges the stored refresh token; a failure clears the saved token.
     */
    private fun refreshFitBitAccessToken(workoutDuration: Int?, startCal: Calendar) {
        launch(Dispatchers.IO) {
            val tokenRequest = FitBitRefreshUserTokenRequest("refresh_token", UserRepository.currentUser?.user?.fitBitInfo?.refreshToken
                    ?: "")
            when (val response = FitBitApiManager.refreshUserAccessToken(tokenRequest)) {
                is Result.Failure -> {
                    FitBitApiManager.saveUserAccessToken(null)
                }
                is Result.Success -> {
                    response.body?.let { FitBitApiManager.saveUserAccessToken(FitBitInfo(it.accessToken, it.refreshToken, it.userId)) }
                    // Saves the new tokens before retrying, so the retry's header uses the new
                    // access token.
                    getFitnessDataViaFitBit(workoutDuration, startCal)
                }
            }
        }
    }

    /**
     * Reads calories and heart-rate aggregates for the workout window from Google Fit and posts
     * the data or the not-available error.
     */
    fun getFitnessDataViaGoogleFit(workoutDuration: Int?, startCal: Calendar, endCal: Calendar) {
        val workoutFitnessData = WorkoutFitnessData()
        // A null task means the read could not start, handled by the final else.
        val response = GoogleFitApi.syncCaloriesHeartRate(startCal, endCal, app)
        if (response != null) {
            response.addOnSuccessListener { dataReadResponse ->
                var isSuccess = false
                dataReadResponse.buckets.forEach { buckets ->
                    buckets.dataSets.forEach { datasets ->
                        if (datasets.dataPoints.size > 0) {
                            // Only heart-rate summary and calories datasets with points are used;
                            // all other types are ignored.
                            when (datasets.dataType.name) {
                                "com.google.heart_rate.summary" -> {
                                    // isSuccess keeps only the outcome of the last non-empty
                                    // dataset of either type visited.
                                    isSuccess = setHeartRateValue(datasets, workoutFitnessData)
                                }
                                "com.google.calories.expended" -> {
                                    isSuccess = setCaloriesValue(datasets, workoutFitnessData)
                                }
                            }
                        }
                    }
                }

                if (!isSuccess) {
                    mFitnessTrackerData.postValue(Resource(Exception(app.getString(R.string.woSyncNotAvailable))))
                } else {
                    mFitnessTrackerData.postValue(Resource(workoutFitnessData))
                }
            }.addOnFailureListener {
                // Any read failure maps to the same not-available error.
                mFitnessTrackerData.postValue(Resource(Exception(app.getString(R.string.woSyncNotAvailable))))
            }
        } else
            mFitnessTrackerData.postValue(Resource(Exception(app.getString(R.string.woSyncNotAvailable))))
    }

    /**
     * Takes the first data point's min, max and average, parsed through strings and truncated
     * (72.8 gives 72), and mirrors them into the day-wise local copy, storing 0 when a value is
     * missing.
     */
    private fun setHeartRateValue(datasets: DataSet, fitnessData: WorkoutFitnessData): Boolean {
        val dataPoint = datasets.dataPoints.getOrNull(0)
        val maxHeartRate = dataPoint?.getValue(Field.FIELD_MAX)?.toString()?.toDoubleOrNull()?.toInt()
        val minHeartRate = dataPoint?.getValue(Field.FIELD_MIN)?.toString()?.toDoubleOrNull()?.toInt()
        val avgHeartRate = dataPoint?.getValue(Field.FIELD_AVERAGE)?.toString()?.toDoubleOrNull()?.toInt()
        fitnessData.heartRateMin = minHeartRate
        fitnessData.heartRateMax = maxHeartRate
        fitnessData.heartRateAvg = avgHeartRate

        WorkoutDayWiseRepository.localCopy?.dayWise?.min_hr = minHeartRate?.let { it.toString().localeDouble().toInt() } ?: 0
        WorkoutDayWiseRepository.localCopy?.dayWise?.max_hr = maxHeartRate?.let { it.toString().localeDouble().toInt() } ?: 0
        WorkoutDayWiseRepository.localCopy?.dayWise?.avg_hr = avgHeartRate?.let { it.toString().localeDouble().toInt() } ?: 0
        // Success depends on the average alone; min and max may be null.
        return avgHeartRate != null
    }

    /**
     * Same approach for calories: the first point only, truncated, with 0 stored when missing.
     */
    private fun setCaloriesValue(datasets: DataSet, fitnessData: WorkoutFitnessData): Boolean {
        val cals = datasets.dataPoints.getOrNull(0)?.getValue(Field.FIELD_CALORIES)?.toString()?.toDoubleOrNull()?.toInt()
        fitnessData.calories = cals
        WorkoutDayWiseRepository.localCopy?.dayWise?.cals = cals?.let { it.toString().localeDouble().toInt() } ?: 0
        return cals != null
    }

    /**
     * Receives either WorkoutFitnessData or an exception carrying the not-available message, from
     * both the Fitbit and Google Fit paths.
     */
    val mFitnessTrackerData = MutableLiveData<Resource<WorkoutFitnessData>>()


    /**
     * Local working copy of the favorites, replaced on each successful observation and written
     * back on toggle.
     */
    var mFavoriteInfoWrap = FavoriteInfoWrap.makeWrap(HashMap())
    val mFavoriteLive = MutableLiveData<Event<Boolean>>()

    fun isWorkoutFavorite(): Boolean {
        val list = mFavoriteInfoWrap.data[ExploreEntryType.WORKOUTS.value]
        // A workout without an id is checked as "".
        return list?.toMutableList()?.contains(workout.id ?: "") ?: false
    }

    /**
     * Failed or non-favorite resources are ignored; a success replaces the local copy and signals
     * the UI.
     */
    fun onFavoritesObserved(fav: Resource<BaseAppInfoWrap>?) {
        if (fav?.isSuccessful() == true) {
            (fav.data() as? FavoriteInfoWrap)?.let {
                // The copy returned by deepCopy becomes the working map that toggleBookmark edits.
                mFavoriteInfoWrap = it.deepCopy()
            }
            mFavoriteLive.postValue(Event(true))

        }
    }

    /**
     * Adds the id when absent and removes it when present, creating the list on first use of a
     * type.
     */
    fun toggleBookmark(id: String = workout.id
            ?: "", type: String = ExploreEntryType.WORKOUTS.value) {
        if (mFavoriteInfoWrap.data[type] != null) {
            mFavoriteInfoWrap.data[type]?.let {
                if (it.contains(id))
                    (it as MutableList<String>).remove(id)
                else
                    (it as MutableList<String>).add(id)
            }
        } else {
            // The first bookmark of a type creates a one-element mutable list.
            mFavoriteInfoWrap.data[type] = mutableListOf(id)
        }


        // The repository is updated first, then the UI is told to refresh.
        AppInfoRepository.update(mFavoriteInfoWrap)
        mFavoriteLive.postValue(Event(true))
    }

    /**
     * Both trainer and user must allow the wearable popup; a missing trainer or user gives false.
     */
    fun shouldShowWearableDialog(): Boolean {
        return (TrainerRepository.trainer?.showWearableConnectPopup() == true && UserRepository.currentUser?.showWearableConnectPopup() == true)
    }

    fun shouldShowWearableConnectDialog(): Boolean {
        // The threshold defaults to 3 without a trainer value; the dialog stops once the stored
        // counter reaches it.
        val counter = TrainerRepository.trainer?.getWearableConnectPopupThreshold() ?: 3
        return (TrainerRepository.trainer?.showWearableConnectPopup() == true && appPreference.woWearableDialogCounter < counter)
    }

    /**
     * One event per parsed download status, posted by parseDownloadFileList.
     */
    val mWorkoutDownloadInfoLive = MutableLiveData<Event<DwWorkoutWithDwExercise>>()

    var mWorkoutDownloadInfo: DwWorkoutWithDwExercise? = null


    /**
     * Combines the config gate with media checks, separately for single-video workouts (no groups)
     * and for structured workouts (eligible exercise media).
     */
    fun isDownloadAllowed(): Boolean {
        if (!isConfigDownloadAllowed()) {
            return false
        }
        val downloadableTypes = WorkoutUtils.getDownloadableMediaEnum()
        return when {
            // Without groups, only a single-video workout can be downloaded.
            workout.woGroups.isNullOrEmpty() -> {
                // a single-video workout needs a downloadable media type and a url
                return if (workout.isSingleVideo == true) {
                    val singleMedia = workout.media
                    val type = singleMedia?.getOrNull(0)?.type

                    when {
                        // Media or type missing: allowed unless structured download is explicitly
                        // disabled.
                        singleMedia == null || type == null -> TrainerRepository.trainer?.isStructWorkoutDownloadEnable() != false
                        // A media type outside the downloadable set blocks the download.
                        !(downloadableTypes.contains(type)) -> false
                        // With single-video download enabled, the first media must have a url.
                        TrainerRepository.trainer?.isSingleWorkoutDownloadEnable() == true -> {
                            workout.media?.getOrNull(0)?.url != null
                        }
                        else -> false
                    }
                } else {
                    false
                }

            }
            else -> {
                // Candidates are exercises with media; thumbnail media count only when the trainer
                // shows exercise thumbnails.
                val list: List<ExerciseDetail> = exerciseDownloadList.values.filter {
                    val exerciseMedia = it.exerciseMedia
                    when {
                        exerciseMedia == null -> false
                        exerciseMedia.isThumb -> TrainerRepository.trainer?.shouldShowExerciseThumbnailWoProgress()
                                ?: false
                        else -> true
                    }
                }
                when {
                    // No candidates means nothing to download.
                    list.isEmpty() -> false
                    // Every candidate's media type must be downloadable; then the structured
                    // setting decides, defaulting to allowed.
                    list.all { exerciseDetail ->
                        val exerciseMedia = exerciseDetail.exerciseMedia
                        when {
                            exerciseMedia == null -> true
                            downloadableTypes.contains(exerciseMedia.type) -> true
                            else -> false
                        }
                    } -> TrainerRepository.trainer?.isStructWorkoutDownloadEnable() != false
                    else -> false
                }
            }
        }


    }

    /**
     * Thumbnails depend on the trainer's thumbnail setting; other media must have a downloadable
     * type.
     */
    fun isMediaDownloadEligible(mediaModel: MediaModel): Boolean {
        return if (mediaModel.isThumb) {
            TrainerRepository.trainer?.shouldShowExerciseThumbnailWoProgress() ?: false
        } else WorkoutUtils.getDownloadableMediaEnum().contains(mediaModel.type)
    }

    /**
     * Explore launches additionally need explore download enabled. Structured workouts default to
     * allowed without a trainer, single-video workouts default to blocked.
     */
    fun isConfigDownloadAllowed(): Boolean {
        if (launchSource == WorkoutSource.EXPLORE.value) {
            val isExploreEnable = TrainerRepository.trainer?.isWorkoutDownloadExploreEnable()
            if (isExploreEnable != true) return false
        }

        return if (!workout.woGroups.isNullOrEmpty()) {
            TrainerRepository.trainer?.isStructWorkoutDownloadEnable() ?: true
        } else if (workout.isSingleVideo == true) {
            TrainerRepository.trainer?.isSingleWorkoutDownloadEnable() ?: false
        } else {
            false
        }
    }

    /**
     * Sends the workout's single media and every exercise media to the download-URL endpoint, then
     * stores the returned media and builds download status, or signals an error.
     */
    fun getWorkoutDownloadUrls() {
        val data = ArrayList<MediaModel>()
        // The first media is preferred, with mediaBGOff as fallback.
        val singleMedia = workout.media?.getOrNull(0) ?: workout.mediaBGOff

        singleMedia?.let {
            data.add(MediaModel(it.type, it.url, it.secure
                    ?: false, availableResolutions = it.availableResolutions, videoId = it.videoId))
        }
        // Exercises without media add nothing.
        data.addAll(exerciseDownloadList.values.mapNotNull { it.exerciseMedia })

        launch {
            // getIdToken(false) returns the cached token unless it has expired. Without a
            // signed-in user or token the coroutine ends quietly and posts nothing.
            val token = FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token ?: return@launch
            val request = videoApi.getWorkoutDownloadUrls(token, appPreference.trainerId, DownloadVideoRequest(data))
            val result: Result<DownloadVideoResponse> = try {
                val response = request.await()
                // A success with a null body is dropped later by the body?.let.
                if (response.isSuccessful) {
                    Result.Success(response.body(), response.code())
                } else {
                    // The error body is read once, as text, and parsed against three error formats
                    // in turn, each of which may fail independently.
                    val errorBody = response.errorBody()?.source()?.readUtf8()
                    Timber.e(errorBody)
                    val moshi = Moshi.Builder().build()
                    // Each parse failure yields null, so the formats act as fallbacks for each
                    // other.
                    val message = try {
                        moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorBody)?.message
                    } catch (e: Exception) {
                        null
                    }
                    // The dynamic format flattens every field's messages into one comma-separated
                    // string.
                    val dynamicMessage = try {
                        moshi.adapter(DynamicErrorResponse::class.java).fromJson(errorBody)!!
                                .errors.values.flatten().joinToString(", ")
                    } catch (e: Exception) {
                        null
                    }
                    val jsonApiError = try {
                        moshi.adapter(JsonApiErrorResponse::class.java).fromJson(errorBody)
                    } catch (e: Exception) {
                        null
                    }
                    val errorList = jsonApiError?.errorList
                    // The JSON:API format wins: each error maps its source parameter (or "") to
                    // its capitalized detail, so "must be set" becomes "Must be set".
                    if (errorList != null) {
                        Result.Failure(RequestException(response.code(), errorList.associate {
                            (it.source?.parameter ?: "") to it.detail.capitalize()
                        }))
                    } else {
                        // Otherwise a single entry keyed "" carries the message, the dynamic text,
                        // or "".
                        Result.Failure(RequestException(response.code(), mapOf("" to (message ?: dynamicMessage ?: ""))))
                    }
                }
            } catch (e: Exception) {
                // connectivity failures are expected and not logged
                if (!(e is UnknownHostException || e is SocketException || e is SocketTimeoutException
                                || e is TimeoutException || e is ConnectException)) {
                    Timber.tag("Network Request").e(e)
                }
                Result.Failure(e)
            }
            // Only failures reset loading here; successes leave it to the download status flow.
            when (result) {
                is Result.Success -> {
                    result.body?.let {
                        // Replaces earlier results so that url matching uses only this response.
                        downloadableMediaModelResponse.clear()
                        downloadableMediaModelResponse.addAll(it.media)
                        parseDownloadFileList()
                    }
                }
                is Result.Failure -> {
                    loading.postValue(Event(false))
                    downloadApiErrorLive.postValue(Event(true))
                }
            }
        }
    }

    /**
     * Builds download rows for the workout and, when it has no downloadable media of its own, for
     * each exercise, then stores and posts them.
     */
    fun parseDownloadFileList() {
        launch {
            // The workout row uses the response entry whose url matches the workout's first media,
            // or null if none matches.
            val workoutDownloads = WorkoutUtils.getWorkoutDownloadStatus(workout, downloadableMediaModelResponse.firstOrNull {
                it.url == workout.media?.getOrNull(0)?.url
            })

            val exerciseDownloads = ArrayList<DwExercise>()
            // Exercise rows are built only when the workout row has no media, meaning a structured
            // workout.
            if (workoutDownloads.media == null) {
                exerciseDownloadList.keys.forEach {
                    exerciseDownloadList[it]?.let { detail ->
                        val downloadable = downloadableMediaModelResponse.firstOrNull { response ->
                            response.url == detail.exerciseMedia?.url
                        }

                        // Each exercise is matched to its returned media by the exercise media
                        // url.
                        val dwExercise = WorkoutUtils.getExerciseDownloadStatus(it, detail, downloadable)
                        exerciseDownloads.add(dwExercise)
                    }
                }
            }

            with(DwWorkoutWithDwExercise(workoutDownloads, exerciseDownloads)) {
                mWorkoutDownloadInfo = this
                mWorkoutDownloadInfoLive.postValue(Event(this))
            }
        }
    }

    /**
     * The event is not inspected; any download update just triggers a rebuild, which needs the
     * list conditions to hold.
     */
    fun updateWorkoutDownloadStatus(event: DownloadFileEvent) {
        workoutData?.let {
            prepareList(it.type == WorkoutType.CARDIO.value)
        }
    }

    /**
     * Room LiveData for this workout's stored download rows; a missing id queries "".
     */
    fun readWorkoutDownloadStatus(): LiveData<DwWorkoutWithDwExercise?> {
        return dwWorkoutDao.getWorkoutsWithExerciseForIdLive(workout.id ?: "")
    }

    /**
     * Logs the row and hands it to updateWorkoutWithExercise in a coroutine.
     */
    internal fun sendWorkoutWithExerciseUpdate(workoutWithExercise: DwWorkoutWithDwExercise) {
        dumpError("DB $workoutWithExercise")
        launch { updateWorkoutWithExercise(workoutWithExercise, this@WorkoutDetailViewModel) }
    }

    /**
     * Returns the download state and percentage to show, or null when no state should be shown: no
     * row, unsupported media, a mismatched single video, or a failure with nothing completed.
     */
    fun getWorkoutDownloadStatusExt(workoutExes: DwWorkoutWithDwExercise?): Pair<DWState, Int>? {
        if (workoutExes == null) return null
        val statusInfo = workoutExes.dwWorkout.dwStatusInfo
        // Workout made of exercises rather than a single media
        if (workoutExes.dwWorkout.media == null) {
            val mediaEnums = WorkoutUtils.getDownloadableMediaEnum()

            //Prepare FilterMap
            val list = exerciseDownloadList.values.filter {
                // Same candidate rule as isDownloadAllowed, except that a non-thumbnail with an
                // unsupported type exits the whole method with null through the inline filter.
                val exerciseMedia = it.exerciseMedia
                when {
                    exerciseMedia == null -> false
                    exerciseMedia.isThumb -> TrainerRepository.trainer?.shouldShowExerciseThumbnailWoProgress()
                            ?: false
                    else ->
                        if (mediaEnums.contains(exerciseMedia.type)) {
                            true
                        } else {
                            return null
                        }
                }
            }

            //Start Matching with Downloaded and remaining
            val downloadedExes: MutableList<ExerciseDetail> = mutableListOf()
            val remDownloadEx = mutableListOf<ExerciseDetail>()
            list.forEach {
                val mediaUrl = it.exerciseMedia?.url
                // An exercise counts as downloaded when some stored exercise row has the same
                // media url.
                if (workoutExes.dwExercises.map { it.media?.mediaUrl }.contains(mediaUrl)) {
                    downloadedExes.add(it)
                } else {
                    remDownloadEx.add(it)
                }
            }

            // When every candidate is already downloaded, the stored workout state is used further
            // down.
            if (remDownloadEx.isNotEmpty()) {
                return when {
                    // Example: 4 candidates all with urls, none downloaded, gives START; with 1
                    // downloaded it gives PARTIAL. Either way the stored percentage is kept.
                    remDownloadEx.filter { it.exerciseMedia?.url.isNullOrEmpty() }.isEmpty() -> {
                        val dwState = when {
                            list.size == remDownloadEx.size -> DWState.START
                            else -> DWState.PARTIAL
                        }
                        Pair(dwState, statusInfo.dwPercentage)
                    }
                    else -> {
                        // When a remaining exercise lacks a url, the stored state is reported
                        // unchanged.
                        Pair(statusInfo.dwStatus, statusInfo.dwPercentage)
                    }
                }
            }
        }
        // Single-video workout: the stored media must match the workout's media
        else if (workout.isSingleVideo == true) {
            // A stored row for different media than the current first media is treated as not
            // downloaded.
            if (workout.media?.getOrNull(0)?.url != workoutExes.dwWorkout.media?.mediaUrl) {
                return null
            }
            if (statusInfo.dwStatus == DWState.FAILED) {
                return null
            }
        }

        // A failed workout is still shown when at least one exercise row completed.
        if (statusInfo.dwStatus == DWState.FAILED) {
            if (!workoutExes.dwExercises.map { it.dwStatusInfo.dwStatus }.contains(DWState.COMPLETE)) {
                return null
            }
        }

        return Pair(statusInfo.dwStatus, statusInfo.dwPercentage)
    }

    /**
     * Calls alternates with an empty list when the position or exercise is unknown or has no
     * alternates; otherwise loadAlternateExercises runs on Main and is responsible for the
     * callback.
     */
    fun getAlternateExercises(
        groupIndex: Int,
        exerciseIndex: Int,
        alternates: (List<WorkoutDetailCardExerciseCell>) -> Unit
    ) {
        // Despite its name, woGroup holds the exercise meta at the given group and exercise
        // position.
        val woGroup = workoutData?.woGroups?.getOrNull(groupIndex)?.exerciseMetaList?.getOrNull(exerciseIndex)
        if (woGroup == null) {
            alternates(emptyList())
            return
        }
        getExercise(woGroup.refPath)?.let { exercise ->
            if (!exercise.alts.isNullOrEmpty()) {
                // Returns right after launching, so the empty callback below is not called as
                // well.
                launch(Dispatchers.Main) {
                    loadAlternateExercises(woGroup, alternates, this@WorkoutDetailViewModel, groupIndex = groupIndex, exerciseIndex = exerciseIndex)
                }
                return
            }
        }
        alternates(emptyList())
    }

    /**
     * Records the chosen alternate for its position, rewrites the matching card in place and
     * republishes the full list. Nothing happens if the cached default or altExData is missing.
     */
    fun switchToAlternate(alternate: WorkoutDetailCardExerciseCell) {
        workoutData?.woGroups?.getOrNull(alternate.groupIndex)?.exerciseMetaList?.getOrNull(alternate.exerciseIndex)?.let { exMeta ->
            ExerciseRepository.getCachedData(exMeta.refPath!!)?.let { defaultData ->
                val newExData = alternate.altExData ?: return
                // Choosing the default shows the workout's own meta, otherwise the alternate's
                // meta.
                val isDefaultSelected = newExData.exWrap.id == defaultData.id
                // Saved before the cell edit; prepareExercises reads this map, so the choice
                // survives rebuilds.
                ExerciseRepository.altSelectMap[Pair(alternate.groupIndex, alternate.exerciseIndex)] = newExData
                val (newExercise, exerciseMeta) = if (isDefaultSelected) (defaultData to exMeta) else (newExData.exWrap to newExData.exMeta)
                // Card cells are the same objects in exerciseDetailList and exerciseAssignedList,
                // so editing here updates both tabs.
                exerciseDetailList.firstOrNull {
                    (it as? WorkoutDetailCardExerciseCell)?.let { exCell ->
                        exCell.groupIndex == alternate.groupIndex && exCell.exerciseIndex == alternate.exerciseIndex
                    } ?: false
                }?.let {
                    (it as WorkoutDetailCardExerciseCell).apply {
                        // Fields are recomputed the same way prepareExercises derives them,
                        // including the "none" side rule.
                        thumbnail = newExercise.exDetail.thumbnail
                        name = newExercise.exDetail.nameLocalized
                        exerciseType = exerciseMeta.ref_type ?: newExercise.exDetail.type
                        repetitions = getRepetition(exerciseMeta)
                        weightRepetition = getWeights(exerciseMeta)
                        side = if (exerciseMeta.side == "none") "" else exerciseMeta.side ?: newExercise.exDetail.side
                        exerciseRef = exerciseMeta.refPath!!
                        showAltSelected = !isDefaultSelected
                    }
                }
                // Always republishes the full list, even if the exercises tab was showing.
                _workoutLiveData.postValue(DataState.Success(exerciseDetailList))
            }
        }


    }

    /**
     * Delegates to simulateDownloadProgress in a coroutine of this view model.
     */
    fun dummyDownloadProgress(dwWorkoutWithExercise: DwWorkoutWithDwExercise) {
        launch {
            simulateDownloadProgress(dwWorkoutWithExercise, viewModel = this@WorkoutDetailViewModel)
        }
    }

    /**
     * Used when neither setUp nor the day-wise record supplied the workout. It fills it in from
     * the repository once it loads successfully.
     */
    private inner class DayWiseObserver : Observer<Resource<WorkoutWrap>> {
        override fun onChanged(value: Resource<WorkoutWrap>?) {
            if (value?.isSuccessful() == true) {
                value.data()?.workout?.also {
                    // The view model's source is stamped on before populateWorkout registers it,
                    // matching what the workout getter does.
                    it.source = source
                    populateWorkout(it)
                }
            }
        }
    }
}
