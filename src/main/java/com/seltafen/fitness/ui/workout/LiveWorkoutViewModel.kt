/*
 * Runs a live workout session by flattening a workout's groups into one ordered list of exercise
 * and rest cells, tracking the active cell and driving countdown timers that advance it. setUp
 * builds the cells and has to run before startWorkout, which moves to the first unfinished
 * exercise. Moves between cells go through jumpToIndex: closeCurrent first writes the finished set
 * into the shared day log held by WorkoutDayWiseRepository, then setCurrent posts the new cell's
 * timer values and starts fresh timers. Remaining seconds live in the last*CountTillFinish fields,
 * so pause and resume cancel each timer and rebuild it from those values. The UI follows the
 * LiveData fields, and initStreams with the cast helpers resolve the workout-level video URLs.
 */
package com.seltafen.fitness.ui.workout

import android.app.Application
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.seltafen.fitness.R
import com.seltafen.fitness.chromecast.ChromeCastStatus
import com.seltafen.fitness.chromecast.VideoPlayerTarget
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardExerciseCell
import com.seltafen.fitness.modules.workout.utils.ExerciseType
import com.seltafen.fitness.modules.workout.utils.RestAfter
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.extension.toSafeInt
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.enums.MediaEnums
import com.seltafen.fitness.ui.enums.toMediaEnum
import com.seltafen.repository.components.ExerciseInfoWrap
import com.seltafen.repository.components.ExerciseWrap
import com.seltafen.repository.components.WeekWrap
import com.seltafen.repository.core.AppInfoRepository
import com.seltafen.repository.core.ExerciseRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.VimeoRepository
import com.seltafen.repository.core.WorkoutDayWiseRepository
import com.seltafen.repository.data.Media
import com.seltafen.repository.data.WOGroup
import com.seltafen.repository.data.Workout
import com.seltafen.repository.data.WorkoutLog
import com.seltafen.repository.data.WorkoutSetType
import com.seltafen.repository.data.vimeo.VimeoConfig
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.prefs.AppPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds one live session. PrefViewModelFactory at the end creates it and passes the Application
 * and AppPreference through to BaseWorkoutViewModel.
 */
class LiveWorkoutViewModel(app: Application, private val appPreference: AppPreference) :
    BaseWorkoutViewModel(
        app,
        appPreference) {

    /**
     * resolveInitStreamUrls posts here when only one URL resolves, or when both resolve but the
     * first is YouTube or a GIF.
     */
    val singleStreamLiveData = MutableLiveData<ResolvedMediaModel>()
    /**
     * Posted only when both URLs resolve and the first is neither YouTube nor a GIF. The pair is
     * ordered first media, then second media.
     */
    val multipleStreamLiveData =
        MutableLiveData<Pair<ResolvedMediaModel, ResolvedMediaModel>>()

    private val weekWrapLiveData = MutableLiveData<WeekWrap>()
    /**
     * The current timer for each phase. CountDownTimer cannot pause, so each timer is cancelled
     * and replaced with a new one built from the matching last*CountTillFinish value.
     */
    var durationCounter: DurationCounter? = null
    var preDurationCounter: PreDurationCounter? = null
    var restCounter: RestCounter? = null
    var amrapCounter: AmrapCounter? = null
    var emomCounter: EmomCounter? = null
    /**
     * Whole seconds left on each countdown, rewritten on every tick. A value of 0 means the phase
     * finished, was reset or never started. resumeCounters rebuilds timers from these, and
     * setCurrent only starts a new AMRAP clock when its value is 0.
     */
    var lastRestCountTillFinish = 0
    var lastExerciseCountTillFinish = 0
    var lastPreExerciseCountTillFinish = 0
    var lastAmrapCountTillFinish = 0
    var lastEmomCountTillFinish = 0
    /**
     * requestDelayedPause and PauseCounter set this to true. When it is true at a timer's finish,
     * the finish handler pauses the session instead of auto-advancing.
     */
    var isAppInBackground: Boolean? = false
    /**
     * Copies the onlyExercise flag of requestPause, and requestResume clears it. Like
     * isAppInBackground, it turns a timer's finish into a pause.
     */
    var isInfoShown: Boolean = false
    var pauseCounter: PauseCounter? = null
    /**
     * Elapsed active seconds supplied from outside through setActiveTimeElapsed. closeCurrent
     * reads it when recording a duration set.
     */
    var totalActiveTimeElapsed = 0
    /**
     * One observer instance is shared by every exercise source, so any exercise that loads or
     * changes reposts the whole cell list.
     */
    private val exerciseObserver = ExerciseObserver()
    private val vimeoConfigLiveData = MutableLiveData<Resource<VimeoConfig>>()
    /**
     * Stays false from the first lead-in tick until jumpToNext or a finished lead-in sets it back.
     * While false, jumpToNext skips the rest of the lead-in and starts the main duration.
     */
    var isPreDurationComplete = true

    /**
     * Cast-side records of the resolved streams. getChromecastPlayableVideo reads the first when
     * background music is on and the second otherwise, and caches a Vimeo playable URL in the
     * chosen one.
     */
    var firstStreamMedia: ChromecastPlayableVideo? = null
    var secondStreamMedia: ChromecastPlayableVideo? = null

    /**
     * Keeps only the first successful snapshot as exerciseInfoInitialState. Its data goes into a
     * fresh map built by toMutableMap, so later edits to the latest copy do not reach it. Every
     * successful result still replaces the repository's localExerciseInfoCopy.
     */
    private val exerciseInfoObserver = Observer<Resource<ExerciseInfoWrap>> {
        if (it.isSuccessful) {
            if (exerciseInfoInitialState == null) {
                it.data()?.let { exerciseInfo ->
                    exerciseInfoInitialState = ExerciseInfoWrap(
                        exerciseInfo.id,
                        exerciseInfo.remotePath,
                        exerciseInfo.data.toMutableMap()
                    )
                }
            }
            // lastWeightLogged reads this latest copy, while exerciseLogHistory reads the first
            // snapshot.
            WorkoutDayWiseRepository.localExerciseInfoCopy = it.data()
        }
    }

    /**
     * The session order. For each group and each set, the group's exercises appear in turn, each
     * optionally followed by rest cells. activeIndex indexes this list, and it can reach
     * stateCells.size, which means the session has run past the end.
     */
    internal val stateCells: ArrayList<BaseExCell> = arrayListOf()
    /**
     * MediatorLiveData only forwards from its sources while it has an active observer.
     * exerciseObserver and exerciseInfoObserver run only while the screen observes this.
     */
    val exercisesMediatorLiveData = MediatorLiveData<Resource<ExerciseWrap>>()
    /**
     * postList posts the stateCells list itself rather than a copy, so observers see later changes
     * made to the cells.
     */
    val stateCellsLiveData = MutableLiveData<List<Cell>>()
    val exerciseReloadLiveData = MutableLiveData<Cell>()
    /**
     * Timer displays in seconds. A null value clears the display, and 0 is posted when a countdown
     * finishes.
     */
    val durationTimerLiveData = MutableLiveData<Int>()
    val preDurationTimerLiveData = MutableLiveData<Int>()
    val restTimerLiveData = MutableLiveData<Int>()
    val amrapTimerLiveData = MutableLiveData<Int>()
    val emomTimerLiveData = MutableLiveData<Int>()
    val upcomingCellLiveData = MutableLiveData<Cell>()
    val activeIndexLiveData = MutableLiveData<Int>()
    /**
     * Every pause sets this to true. chronometerPauseListener is only set to true for a full
     * pause, that is requestPause without onlyExercise, and showPausedState reads it.
     */
    val pauseListener = MutableLiveData<Boolean>()
    val chronometerPauseListener = MutableLiveData<Boolean>()
    /**
     * While this is true, exerciseLogHistory returns null. toggleMode flips it, and a null value
     * counts as false.
     */
    val pickerMode = MutableLiveData<Boolean>()
    /**
     * Posted by setCurrent when the session runs past the last cell while some exercise still has
     * no completed log.
     */
    val unfinishedExerciseLiveData = MutableLiveData<Boolean>()
    val delayedPauseLiveData = MutableLiveData<Boolean>()
    /**
     * Set true whenever a cell closes and when the main duration starts, but not when a duration
     * restarts for the second side.
     */
    val chronometerUpdate = MutableLiveData<Boolean>()
    /**
     * Reset to false when a cell or duration starts. A tick sets it once when aboutToFinishOffset
     * seconds (2) or fewer remain and exerciseDing is on.
     */
    val countDownAboutToFinish = MutableLiveData<Boolean>()
    /**
     * setCurrent and startDurationCounter wait this long after posting a starting value before
     * they create the new timer.
     */
    private val COUNTER_DELAY_IN_MILLIS = 100L

    /**
     * Runs when the day's log copy arrives and calls super first. For cell-based workouts it then
     * counts exercises, re-reads cell logs, restores alternates in a coroutine and stamps ref
     * types onto the log entries.
     */
    override fun onDayWiseCopy() {
        super.onDayWiseCopy()
        setDayWiseState()
        if (workout?.isSingleVideo != true) {
            // Only exercise cells are counted. For example, a group of 3 sets with 2 exercises and
            // rests contributes 6.
            val exCells = stateCells.filterIsInstance<ExerciseCell>()
            updateExerciseCount(exCells.size)
            // Re-reads each cell's log entry now that the day's copy has loaded.
            postList()
            try {
                val log = WorkoutDayWiseRepository.localCopy?.dayWise?.log
                // Loads alternates where a logged set used another exercise and restores chosen alternates
                launch {
                    stateCells.filterIsInstance<ExerciseCell>().forEach { cell ->
                        val exerciseData = cell.exerciseWrap ?: return@forEach
                        val logList = log?.get(cell.logKey())
                        // Builds the set of exercise ids logged for this cell, using the cell's
                        // own id when an entry's eid is null or empty. Any id other than the
                        // cell's means an alternate was logged, so alternates are loaded. For
                        // example, ids {A, B} on exercise A load alternates, while {A} does not.
                        val logIds = logList?.map { (it.eid ?: "").ifEmpty { exerciseData.id } }?.toSet() ?: emptySet()
                        if (logIds.any { it != exerciseData.id }) {
                            cell.alternateExerciseList =
                                ExerciseRepository.getAlternates(cell.exercise,
                                    exerciseData,
                                    true)
                        }
                        // Only the eid of a completed log counts as the chosen exercise. An
                        // incomplete log leaves the cell on its original exercise.
                        val completedLogId =
                            if (cell.exerciseLog?.completed == true) {
                                cell.exerciseLog?.eid
                            } else null
                        if (!cell.alternateExerciseList.isNullOrEmpty() && !completedLogId.isNullOrEmpty() && completedLogId != exerciseData.id
                        ) {
                            // Switches the cell to the completed alternate. getPathFromId must
                            // return a path here, because of the !! assertion.
                            cell.switchAlt(ExerciseRepository.getPathFromId(completedLogId)!!)
                        }
                        // A selection stored for this group and exercise position is applied after
                        // the logged one, so it decides the final exercise. Alternates are loaded
                        // first if the list is still empty.
                        ExerciseRepository.altSelectMap[Pair(cell.groupIndex,
                            cell.exerciseIndex)]?.let { altData ->
                            if (cell.alternateExerciseList.isNullOrEmpty())
                                cell.alternateExerciseList =
                                    ExerciseRepository.getAlternates(cell.exercise,
                                        exerciseData,
                                        true)
                            altData.exMeta.refPath?.let { refPath -> cell.switchAlt(refPath) }
                        }
                    }
                }
            } catch (e: Exception) {
            }

            /**
             * Fills the **ref_type** (e.g duration, reps etc...) of every [WorkoutLog]
             * in the day's log from the matching exercise of the workout.
             */
            try {
                // Log keys come in two shapes. For a three-part key such as 'ex:group2:1', drop(5)
                // strips 'group' from 'group2' and gives 2. For a two-part key such as
                // 'ex:group2', splitting on ':group' gives ['ex', '2']. The first part is the
                // exercise refPath.
                val logMap = WorkoutDayWiseRepository.localCopy?.dayWise?.log
                logMap?.keys?.forEach { key ->
                    val groupIndex =
                        (if (key.split(":").size == 3) key.split(":")[1].drop(5)
                            .toSafeInt() else key.split(":group").toTypedArray()[1].toSafeInt())
                    val mediaRef = if (key.split(":").size == 3) key.split(":")[0]
                    else key.split(":group").toTypedArray()[0]
                    // Keys whose group index falls outside the workout's groups are skipped.
                    val group = workout?.wOGroups?.getOrNull(groupIndex) ?: return@forEach
                    // The first exercise meta in that group with a matching refPath supplies
                    // ref_type. With no match, every entry under the key gets a null ref_type.
                    val refType = group.exerciseMetaList
                        ?.firstOrNull { it.refPath == mediaRef }?.ref_type
                    logMap[key]?.forEach { it.ref_type = refType }

                }
            } catch (ex: Exception) {
                dump("Failed initializing Workoutlogs with ref types: $ex")
            }
        }
    }

    /**
     * Pauses first, so timers left from an earlier cell stop before the workout and cells are
     * replaced. startWorkout expects this to have run.
     */
    fun setUp(wo: Workout, dayId: String?) {
        requestPause()
        this.workout = wo
        this.dayId = dayId
        initDayWise(wo)
        if (wo.isSingleVideo != true)
            makeStateCells(wo)
    }

    /**
     * Clears and rebuilds the cell list and attaches exercise and info sources to the mediator.
     * MediatorLiveData ignores a source that was already added with the same observer, so calling
     * this again does not double-subscribe.
     */
    private fun makeStateCells(workout: Workout) {
        stateCells.clear()

        workout.wOGroups?.forEachIndexed { groupIndex, group ->
            group.exerciseMetaList?.forEach { item ->
                item.refPath?.let { exercisesMediatorLiveData.addSource(
                    ExerciseRepository.get(it),
                    exerciseObserver) }

            }
            // Cells are appended group by group, so all of one group's cells sit together in
            // stateCells. isFirstInGroup and isLastInGroup rely on this.
            stateCells.addAll(makeGroupCells(groupIndex, group))
        }
        exercisesMediatorLiveData.addSource(AppInfoRepository.observeExerciseInfo() as LiveData<Resource<ExerciseInfoWrap>>,
            exerciseInfoObserver)

        postList()
    }

    /**
     * Expands one group into its cells. Each set adds one ExerciseCell per exercise meta, with
     * rest cells placed according to restAfter.
     */
    private fun makeGroupCells(index: Int, group: WOGroup): List<BaseExCell> {
        val groupCells = ArrayList<BaseExCell>()
        val setsString = if (group.type == WorkoutSetType.CIRCUIT.value)
            app.resources.getQuantityString(R.plurals.rounds, 1)
        else
            app.resources.getQuantityString(R.plurals.sets, 1)

        // An AMRAP group gets a single pass of cells. Its further rounds come from
        // checkAndIncrementAmrap raising currentSet when the session loops back to the group's
        // start.
        if (group.type == WorkoutSetType.AMRAP.value) {
            group.sets = 1
        }

        var isLast = false
        // isLast is true only on the final set, and only when rest-after-circuit is enabled with
        // some positive value. For example, 3 sets with restAfterCircuit [0, 30] mark only
        // outerIndex 2.
        repeat(group.sets ?: 0) { outerIndex ->
            isLast = if(group.restAfterCircuitEnable == true &&
                group.restAfterCircuit?.filter { it > 0 }?.isNullOrEmpty() == false) {
                outerIndex == (group.sets ?: 0) - 1
            } else {
                false
            }
            // Each rest value is read as a pair from indices 0 and 1 of a rest list, and a missing
            // value counts as 0.
            val restIterator = 0
            val afterString = RestAfter.EXERCISE

            val exSize = group.exerciseMetaList?.size ?: 0
            group.exerciseMetaList?.forEachIndexed { idx, item ->
                val exerciseIndexToShow =
                    group.exerciseMetaList!!.filter { ex -> ex.refPath == item.refPath }
                        .indexOf(item)

                // The set number passed in is 1-based (outerIndex + 1), and postList and
                // closeCurrent index logs with currentSet - 1.
                groupCells.add(ExerciseCell(group,
                    index,
                    idx,
                    outerIndex + 1,
                    null,
                    item,
                    exerciseRepeatIndex = exerciseIndexToShow))
                // Rest after each exercise. On the final set, the last exercise gets the circuit
                // rest cell with its last flag true. Otherwise a nonzero exercise rest adds a
                // cell, and on the last exercise with no rest the bottom bar is hidden.
                if (afterString.value == (group.restAfter ?: "")) {
                    val s = item.rest?.getOrNull(restIterator) ?: 0
                    val e = item.rest?.getOrNull(restIterator + 1) ?: 0
                    if (idx == exSize - 1 && isLast) {
                        groupCells.add(
                            RestCell(group,
                                group.restAfterCircuit?.getOrNull(0) ?: 0,
                                group.restAfterCircuit?.getOrNull(1) ?: 0,
                                true))
                    } else if (s > 0 || e > 0) {
                        groupCells.add(RestCell(group, s, e, idx == exSize - 1 && !isLast))
                    } else if (idx == exSize - 1 && !isLast) {
                        (groupCells.last() as? ExerciseCell)?.showBottomBar = false
                    }
                } else {
                    // Rest after the set. Only the last exercise adds rest, using the group's rest
                    // pair, or the circuit rest on the final set. For example, 2 sets with rest
                    // [20, 0] give Ex1, Ex2, Rest, Ex1, Ex2, Rest.
                    if (idx == exSize - 1) {
                        val s1 = group.rest?.getOrNull(restIterator) ?: 0
                        val e1 = group.rest?.getOrNull(restIterator + 1) ?: 0
                        if (isLast) {
                            groupCells.add(
                                RestCell(group,
                                    group.restAfterCircuit?.getOrNull(0) ?: 0,
                                    group.restAfterCircuit?.getOrNull(1) ?: 0,
                                    true))
                        } else if (s1 > 0 || e1 > 0) {
                            groupCells.add(RestCell(group, s1, e1, !isLast))
                        } else if (!isLast) {
                            (groupCells.last() as? ExerciseCell)?.showBottomBar = false
                        }
                    }
                }
            }
        }

        return groupCells
    }

    /**
     * Resumes at the first unfinished exercise, or at the first cell when every exercise has a
     * completed log (index -1). It then posts the started and unpaused states.
     */
    fun startWorkout() {
        if (workout?.isSingleVideo != true) {
            postList()
            activeIndex = unfinishedExerciseIndex()
            if (activeIndex < 0)
                activeIndex = 0
            setCurrent()
        }
        startWorkoutLiveData.postValue(true)
        pauseListener.postValue(false)
        chronometerPauseListener.postValue(false)
    }

    override fun markComplete() {
        super.markComplete()
        WorkoutDayWiseRepository.localCopy?.let { WorkoutDayWiseRepository.updateExerciseAggregate(it) }
    }

    /**
     * Throws ClassCastException if the cell at this position is not an ExerciseCell.
     */
    fun getExerciseCell(position: Int): ExerciseCell = stateCells[position] as ExerciseCell

    fun getRestCell(position: Int): RestCell = stateCells[position] as RestCell

    /**
     * Refreshes the cells from caches and the day log. An exercise without a wrap takes the cached
     * one, and an exercise that has one gets the log entry for its current set. A cell's log is
     * only read on the pass after its wrap is present, which is why every exercise load re-runs
     * this.
     */
    private fun postList() {
        stateCells.forEach { item ->
            if (item is ExerciseCell) {
                item.apply {
                    if (exerciseWrap == null) {
                        exerciseWrap =
                            ExerciseRepository.getCachedData(exercise.refPath ?: "")
                    } else {
                        // Same key shape as closeCurrent and saveWeightReps, for example
                        // 'path:group1' or 'path:group1:2' for the third copy of a repeated
                        // exercise.
                        val key = "${exerciseWrap?.remotePath}:group$groupIndex" +
                                if (exerciseRepeatIndex > 0) ":$exerciseRepeatIndex" else ""
                        exerciseLog = WorkoutDayWiseRepository.localCopy?.dayWise?.log?.get(key)
                            ?.getOrNull(currentSet - 1)
                        // An AMRAP cell also keeps the key's whole list, one entry per round.
                        // closeCurrent uses it to count the exercise once.
                        if (isAmrap(item))
                            collectiveLogs =
                                WorkoutDayWiseRepository.localCopy?.dayWise?.log?.get(key)
                    }
                    // A duration exercise whose side is null, empty or "none" is put on
                    // perSideIndex 2. jumpToNext's side-switch branch needs 1, so it never fires
                    // for these exercises.
                    val side = exMeta().side ?: exWrap()?.exDetail?.side
                    if (isDuration(item) && ((side.isNullOrEmpty() || side == "none"))) {
                        perSideIndex = 2
                    }
                    // Focus follows activeIndex, so when activeIndex is past the end no cell is
                    // focused.
                    isFocused = activeIndex == stateCells.indexOf(item)
                }
            } else if (item is RestCell) {
                item.isFocused = activeIndex == stateCells.indexOf(item)
            }
        }
        stateCellsLiveData.postValue(stateCells)
    }

    fun toggleMode() {
        if (pickerMode.value == true) pickerMode.postValue(false)
        else pickerMode.postValue(true)
    }

    /**
     * Returns false when no exercise cell is active, including after the last cell.
     */
    fun isAudioDisabled(): Boolean {
        if (activeIndex > -1)
            if (getActiveCell() is ExerciseCell) {
                return (getActiveCell() as ExerciseCell).exWrap()?.isVideoMute() ?: false
            }
        return false
    }

    fun isVideoSquare(): Boolean {
        if (activeIndex > -1)
            if (getActiveCell() is ExerciseCell) {
                return (getActiveCell() as ExerciseCell).exWrap()?.isSquareVideo() ?: false
            }
        return false
    }

    fun shouldMute(): Boolean {
        return isAudioDisabled() || videoMute
    }

    fun isBGMusicEnabled(): Boolean {
        return bgMusic
    }

    /**
     * The repository's LiveData is followed through switchMap, and each value is copied into one
     * shared vimeoConfigLiveData. Every call therefore hands back that same LiveData instance.
     */
    fun getVimeoConfig(id: String): LiveData<Resource<VimeoConfig>> {
        return Transformations.switchMap(VimeoRepository.getVimeoConfig(id)) {
            vimeoConfigLiveData.value = it
            vimeoConfigLiveData
        }
    }

    /**
     * Returns null when activeIndex is out of range, for example after the session has run past
     * the last cell.
     */
    fun getActiveCell(): Cell? = stateCells.getOrNull(activeIndex)

    fun indexOfCell(cell: Cell): Int = stateCells.indexOf(cell)

    /**
     * Branches are checked in order. First it ends a running lead-in, then it switches a sided
     * duration exercise to its second side. Next it loops an AMRAP back to its first cell while
     * too much time remains, and otherwise it moves to the next index.
     */
    fun jumpToNext() {
        if (getActiveCell() is ExerciseCell
            && isDuration(getActiveCell() as ExerciseCell)
            && !isPreDurationComplete
        ) {
            isPreDurationComplete = true
            preDurationCounter?.cancel()
            preDurationTimerLiveData.value = null
            // Reposts the current pause value, so observers refresh without the pause state
            // changing.
            pauseListener.postValue(pauseListener.value)
            startDurationCounter()
        } else if (getActiveCell() is ExerciseCell
            && isDuration(getActiveCell() as ExerciseCell)
            && ((getActiveCell() as ExerciseCell).perSideIndex == 1)
        ) {
            (getActiveCell() as ExerciseCell).perSideIndex++
            pauseListener.postValue(pauseListener.value)
            // The second side gets the full duration again, and the true argument leaves
            // chronometerUpdate untouched.
            lastExerciseCountTillFinish = getDuration(getActiveCell() as ExerciseCell)
            startDurationCounter(true)
        } else if (getActiveCell() is BaseExCell
            && isAmrap(getActiveCell() as BaseExCell)
            && isLastInGroup(getActiveCell() as BaseExCell)
            && !canExitAmrap((getActiveCell() as BaseExCell).woGroup)
        ) {
            // With the default threshold of 30, an AMRAP with 45 seconds left loops back to its
            // first cell, while one with 20 seconds left falls through to the next index.
            enterAmrap(getActiveCell() as BaseExCell)
        } else jumpToIndex(activeIndex + 1)
    }

    /**
     * From an AMRAP cell it steps back one without counting a new round. When the previous cell is
     * in an AMRAP group, it lands on that group's first cell. At index 0 it jumps to 0 again,
     * which closes and restarts the same cell.
     */
    fun jumpToPrevious() {
        getActiveCell()?.let { activeCell ->
            stateCells.getOrNull(Math.max(0, activeIndex - 1))?.let { prevCell ->
                if (activeCell is BaseExCell && isAmrap(activeCell)) {
                    jumpToIndex(index = Math.max(0, activeIndex - 1),
                        incrementRound = false)
                } else if (isAmrap(prevCell)) {
                    val groupIndex = stateCells.indexOfFirst { it.woGroup == prevCell.woGroup }
                    jumpToIndex(index = groupIndex)
                } else jumpToIndex(index = Math.max(0, activeIndex - 1))
            }
        }
    }

    /**
     * Order matters here. closeCurrent logs and stops the old cell while activeIndex still points
     * at it, and checkAndIncrementAmrap compares the old and new cells before activeIndex changes.
     */
    fun jumpToIndex(index: Int = activeIndex, incrementRound: Boolean = true) {
        closeCurrent()
        if (incrementRound)
            checkAndIncrementAmrap(index)
        activeIndex = index
        setCurrent()
    }

    /**
     * Runs only when the old or new cell is AMRAP. Moving within the group onto its first cell
     * starts a round, so each of its exercise cells has currentSet raised, for example from 2 to
     * 3. Leaving the group stops the AMRAP clock and zeroes its seconds, so the next AMRAP group
     * can start its own clock.
     */
    private fun checkAndIncrementAmrap(index: Int) {
        val currentCell = getActiveCell() as? BaseExCell ?: return
        val upcomingCell = stateCells.getOrNull(index) ?: return
        if (isAmrap(currentCell) || (isAmrap(upcomingCell))) {
            if (upcomingCell.woGroup == currentCell.woGroup) {
                if (stateCells.indexOfFirst { it.woGroup == currentCell.woGroup } == index) {
                    stateCells.filterIsInstance<ExerciseCell>()
                        .filter { it.group == upcomingCell.woGroup }.forEach {
                            it.currentSet = it.currentSet + 1
                        }
                }
            } else {
                amrapCounter?.cancel()
                lastAmrapCountTillFinish = 0
            }
        }
    }

    /**
     * Does nothing when every exercise already has a completed log.
     */
    fun jumpToUnfinishedExercise() {
        val index = unfinishedExerciseIndex()
        if (index > -1)
            jumpToIndex(index = index)
    }

    private fun enterAmrap(cell: BaseExCell) {
        stateCells.first { it.woGroup == cell.woGroup }.let {
            jumpToIndex(index = stateCells.indexOf(it))
        }
    }

    /**
     * Groups that are neither AMRAP nor EMOM can always be left. Otherwise leaving is allowed once
     * fewer seconds remain on the AMRAP clock than the trainer's amrapThreshold, or 30 when that
     * is unset. A stopped clock at 0 allows leaving under the default.
     */
    private fun canExitAmrap(group: WOGroup): Boolean {
        if (group.type != WorkoutSetType.AMRAP.value && group.type != WorkoutSetType.EMOM.value) {
            return true
        }

        return lastAmrapCountTillFinish < (TrainerRepository.trainer?.trainer?.workoutConfig?.amrapThreshold
            ?: 30)
    }

    private fun isLastInGroup(cell: BaseExCell): Boolean =
        stateCells.last { it.woGroup == cell.woGroup } == cell

    private fun isFirstInGroup(cell: BaseExCell): Boolean =
        stateCells.first { it.woGroup == cell.woGroup } == cell

    /**
     * Parses a log key back to its cell. For example, 'ex:group3' matches the cell with path ex in
     * group 3, and a group part that does not parse gives -1 and null. Only path and group are
     * compared, so a key with a ':R' suffix resolves to the first matching cell.
     */
    private fun getExerciseCellByLog(key: String): ExerciseCell? {
        val refKey = key.split(':')
        val refPath = refKey[0]
        val rep = refKey[1].replace("group", "").toSafeInt(-1)
        if (rep == -1)
            return null
        return stateCells.filterIsInstance<ExerciseCell>()
            .firstOrNull { it.exerciseWrap?.remotePath == refPath && it.groupIndex == rep }
    }

    /**
     * Rules for manual jumps. With no AMRAP involved any jump is allowed. Entering an AMRAP group
     * from outside, or leaving one for another group, is only allowed onto that group's first
     * cell. Inside an AMRAP group only the next cell or a wrap from last to first is allowed.
     */
    fun canJump(toCell: BaseExCell): Boolean {
        val currentCell = getActiveCell() as BaseExCell
        return if (isAmrap(currentCell) || isAmrap(toCell)) {
            if (isAmrap(currentCell)) {
                if (isAmrap(toCell) && currentCell.woGroup == toCell.woGroup)
                    (stateCells.indexOf(currentCell) + 1 == stateCells.indexOf(toCell)
                            || (isLastInGroup(currentCell) && isFirstInGroup(toCell)))
                else if (currentCell.woGroup != toCell.woGroup) isFirstInGroup(toCell)
                else true
            } else {
                isFirstInGroup(toCell)
            }
        } else {
            true
        }
    }

    /**
     * Returns true for every cell, so closeCurrent always writes the log and canLog never rejects
     * on this check.
     */
    private fun hasCompletedThreshold(activeExCell: ExerciseCell): Boolean {
        return true
    }

    /**
     * Finishes the active cell before activeIndex moves. For an exercise it writes the set into
     * the day log and recounts completions. For every cell it cancels the lead-in, duration and
     * rest timers and zeroes their seconds, while the AMRAP and EMOM timers keep running.
     */
    private fun closeCurrent() {
        val currentActiveCell = getActiveCell()
        val time = this.totalActiveTimeElapsed
        chronometerUpdate.value = true
        if (currentActiveCell is ExerciseCell) {
            HubSpotManager.logHubSpotEvent("client_logged_exercise")
            currentActiveCell.apply {
                endTime = System.currentTimeMillis()
                if (hasCompletedThreshold(this)) {
                    WorkoutDayWiseRepository.localCopy?.let { clone ->
                        var key = "${exerciseWrap?.remotePath}:group" + groupIndex
                        if (exerciseRepeatIndex > 0) key += ":" + exerciseRepeatIndex
                        val sets = this.group.sets ?: 0
                        val exLogArray =
                            clone.dayWise.log?.get(key) ?: ArrayList()
                        // Pads the list to the group's set count and then to currentSet. For
                        // example, an AMRAP group (sets forced to 1) on round 3 with an empty list
                        // gets 1 entry, then 2 more.
                        if (sets > 0 && sets > exLogArray.size) {
                            for (s in 0 until sets - exLogArray.size)
                                exLogArray.add(WorkoutLog(ref_type = exMeta().ref_type))
                        }
                        while (exLogArray.size < currentSet)
                            exLogArray.add(WorkoutLog(ref_type = exMeta().ref_type))
                        // Entries that are not yet complete take the current exercise's id, name
                        // and ref type, so they follow a switched alternate. Completed entries
                        // keep what they recorded.
                        exLogArray.forEach { exLog ->
                            if (!exLog.completed) {
                                exLog.apply {
                                    ref_type = exMeta().ref_type
                                    eid = exWrap()?.id
                                    name = exWrap()?.exDetail?.nameLocalized
                                }
                            }
                        }

                        // After padding, the list holds at least currentSet entries, so for
                        // currentSet of 1 or more the entry updated here is the stored one.
                        exLogArray.getOrElse(currentSet - 1) {
                            WorkoutLog(ref_type = exMeta().ref_type)
                        }.apply {
                            completed = true
                            eid = exWrap()?.id
                            name = exWrap()?.exDetail?.nameLocalized
                            if (isDuration(currentActiveCell)) {
                                duration = this@LiveWorkoutViewModel.totalActiveTimeElapsed - time
                            }
                        }
                        clone.dayWise.let { dayWise ->
                            if (dayWise.log == null)
                                dayWise.log = HashMap()
                            dayWise.log?.put(key, exLogArray)
                            // An AMRAP exercise counts at most 1, whatever its rounds, and only if
                            // its collectiveLogs from the last postList has a completed entry. Any
                            // other key counts each completed set. For example, keys with 3 and 2
                            // completed sets plus a completed AMRAP give 6.
                            var exCompleted = dayWise.log?.entries?.map { entry ->
                                val cell = getExerciseCellByLog(entry.key)
                                return@map if (cell != null && isAmrap(cell))
                                    if (cell.collectiveLogs?.any { log -> log.completed } == true) 1 else 0
                                else
                                    entry.value.count { it.completed }

                            }?.sum() ?: 0
                            updateCompleted(exCompleted)
                            completeLater()
                        }
                    }
                }

                // When a sided duration exercise is left on its second side, perSideIndex returns
                // to 1, so entering it again starts at the first side.
                val side = exMeta().side ?: exWrap()?.exDetail?.side
                if (isDuration(this) && perSideIndex == 2) {
                    if (!side.isNullOrEmpty() && side != "none") {
                        perSideIndex--
                    }
                }
            }
        } else if (currentActiveCell is RestCell) currentActiveCell.endTime =
            System.currentTimeMillis()
        durationTimerLiveData.value = null
        preDurationTimerLiveData.value = null
        preDurationCounter?.cancel()
        durationCounter?.cancel()
        restCounter?.cancel()
        lastExerciseCountTillFinish = 0
        lastRestCountTillFinish = 0
    }

    /**
     * Starts whatever activeIndex points at. Past the end, it finishes the workout when nothing is
     * unfinished and otherwise reports the unfinished exercises. In range, it refreshes the list,
     * posts the starting timer values and schedules new timers after COUNTER_DELAY_IN_MILLIS.
     */
    private fun setCurrent() {
        activeIndexLiveData.postValue(activeIndex)
        if (activeIndex >= stateCells.size) {
            if (unfinishedExerciseIndex() == -1) {
                markComplete()
                workoutFinishLiveData.postValue(true)
            } else unfinishedExerciseLiveData.postValue(true)
            return
        }
        postList()
        stateCells.getOrNull(activeIndex)?.also { activeCell ->
            countDownAboutToFinish.value = false
            if (activeCell is RestCell) {
                activeCell.startTime = System.currentTimeMillis()
                // The same remaining-seconds value feeds both the display and the timer that
                // starts after the delay.
                restTimerLiveData.value = consideredDuration(activeCell)
                lastRestCountTillFinish = consideredDuration(activeCell)
                Handler().postDelayed({
                    restCounter?.cancel()
                    restCounter =
                        RestCounter(lastRestCountTillFinish * 1_000L, 1_000L)
                    restCounter?.start()
                }, COUNTER_DELAY_IN_MILLIS)
            } else if (activeCell is ExerciseCell) {
                activeCell.startTime = System.currentTimeMillis()
                if (isDuration(activeCell)) {
                    lastExerciseCountTillFinish = getDuration(activeCell)
                    // A duration exercise first runs a 6-second lead-in, since the value is
                    // multiplied by 1000 for the timer. When the lead-in finishes, jumpToNext's
                    // first branch starts the main countdown.
                    lastPreExerciseCountTillFinish = 6
                    preDurationTimerLiveData.value = lastPreExerciseCountTillFinish
                    Handler().postDelayed({
                        preDurationCounter?.cancel()
                        preDurationCounter =
                            PreDurationCounter(lastPreExerciseCountTillFinish * 1_000L,
                                1_000L)
                        preDurationCounter?.start()
                    }, COUNTER_DELAY_IN_MILLIS)
                }
                // The AMRAP clock starts only at the group's first exercise and only when none is
                // running (0 seconds left). Looping back for another round therefore keeps the
                // same clock.
                if (isAmrap(activeCell) && isFirstExerciseInGroup(activeCell) && lastAmrapCountTillFinish == 0) {
                    amrapTimerLiveData.postValue(getAmrapDuration(activeCell))
                    lastAmrapCountTillFinish = getAmrapDuration(activeCell)
                    Handler().postDelayed({
                        amrapCounter?.cancel()
                        amrapCounter =
                            AmrapCounter(lastAmrapCountTillFinish * 1_000L, 1_000L)
                        amrapCounter?.start()
                    }, COUNTER_DELAY_IN_MILLIS)
                }
                // The EMOM timer restarts with its full duration every time an EMOM exercise
                // becomes active.
                if (isEmom(activeCell)) {
                    emomTimerLiveData.postValue(getEmomDuration(activeCell))
                    lastEmomCountTillFinish = getEmomDuration(activeCell)
                    Handler().postDelayed({
                        emomCounter?.cancel()
                        emomCounter =
                            EmomCounter(lastEmomCountTillFinish * 1_000L, 1_000L)
                        emomCounter?.start()
                    }, COUNTER_DELAY_IN_MILLIS)
                }
            }
        }
        upcomingCellLiveData.postValue(stateCells.getOrNull(upcomingIndex()))
    }

    /**
     * Clears the timers like closeCurrent but writes no log, and puts an exercise back on side 1.
     * switchToAlternate calls this before running setCurrent again on the same cell.
     */
    private fun resetCurrent() {
        val currentActiveCell = getActiveCell()
        if (currentActiveCell is ExerciseCell) {
            currentActiveCell.perSideIndex = 1
        }
        durationTimerLiveData.value = null
        preDurationTimerLiveData.value = null
        preDurationCounter?.cancel()
        durationCounter?.cancel()
        restCounter?.cancel()
        lastExerciseCountTillFinish = 0
        lastRestCountTillFinish = 0
    }

    /**
     * Uses the same rule as jumpToNext's AMRAP branch, so the upcoming cell shown matches where
     * the next jump will land. It casts the active cell to BaseExCell.
     */
    private fun upcomingIndex() =
        if (((getActiveCell() as BaseExCell).let { isAmrap(it) && isLastInGroup(it) }) && !canExitAmrap((getActiveCell() as BaseExCell).woGroup)) {
            stateCells.first { it.woGroup == (getActiveCell() as BaseExCell).woGroup }
                .let { stateCells.indexOf(it) }
        } else {
            activeIndex + 1
        }

    /**
     * Integer percentage that truncates, so 5 completed of 8 gives 62. An exCount of 0 makes the
     * integer division throw ArithmeticException.
     */
    fun completedPercentage(): Int {
        WorkoutDayWiseRepository.localCopy?.dayWise?.let {
            return (it.completed * 100).div(
                it.exCount
            )
        }
        return 0
    }

    /**
     * Scans exercise cells in list order, and the first one without a completed log for its
     * current set decides. For an AMRAP exercise the index of its group's first exercise cell is
     * returned, so the round restarts at its start.
     */
    private fun unfinishedExerciseIndex(): Int {
        stateCells.filterIsInstance<ExerciseCell>().forEach {
            if (it.exerciseLog?.completed == true)
            else {
                return if (isAmrap(it)) {
                    stateCells.first { stateCell -> stateCell is ExerciseCell && stateCell.group == it.group }
                        .let { firstInGroup -> stateCells.indexOf(firstInGroup) }
                } else {
                    stateCells.indexOf(it)
                }
            }
        }
        return -1
    }

    fun requestComplete() {
        markComplete()
        workoutFinishLiveData.postValue(true)
    }

    /**
     * Builds a history cell keyed 'id:ref_type' from the first info snapshot kept by
     * exerciseInfoObserver. Returns null in picker mode, on a rest cell or when the snapshot has
     * no entry.
     */
    val exerciseLogHistory: ExerciseHistoryCell? get() {
        getActiveCell()?.let {
            if (it is ExerciseCell && pickerMode.value != true) {
                val key =
                    "${it.exerciseWrap?.id}:${it.exercise.ref_type}"
                exerciseInfoInitialState?.data?.get(key)?.let { exerciseInfo ->
                    return ExerciseHistoryCell(key,
                        it.exerciseWrap?.exDetail?.nameLocalized ?: "--",
                        exerciseInfo)
                }
            }
        }
        return null
    }

    /**
     * Posts the full remaining time and clears the lead-in remainder, so resumeCounters resumes
     * the main timer rather than the lead-in. The new timer is created after the delay.
     */
    private fun startDurationCounter(switchSides: Boolean = false) {
        durationTimerLiveData.value =
            lastExerciseCountTillFinish
        lastPreExerciseCountTillFinish = 0
        if (!switchSides)
            chronometerUpdate.value = true
        countDownAboutToFinish.value = false
        Handler().postDelayed({
            durationCounter?.cancel()
            durationCounter =
                DurationCounter(lastExerciseCountTillFinish * 1_000L, 1_000L)
            durationCounter?.start()
        }, COUNTER_DELAY_IN_MILLIS)
    }

    /**
     * On a duration exercise or rest cell, it pauses at once only if that countdown is already at
     * 0. Otherwise the timer keeps running and its finish handler pauses, because
     * isAppInBackground is now true. Any other cell starts a PauseCounter for exerciseThreshold
     * seconds, or 900 when that is unset or 2 or less.
     */
    fun requestDelayedPause() {
        isAppInBackground = true
        if ((getActiveCell() is ExerciseCell && isDuration(getActiveCell() as ExerciseCell)) || getActiveCell() is RestCell) {
            if (getActiveCell() is ExerciseCell) {
                if (lastExerciseCountTillFinish == 0) {
                    cancelDelayedPause()
                    requestPause()
                }
            } else if (getActiveCell() is RestCell) {
                if (lastRestCountTillFinish == 0) {
                    cancelDelayedPause()
                    requestPause()
                }
            }
        } else {
            pauseCounter?.cancel()
            pauseCounter = PauseCounter(
                (TrainerRepository.trainer?.trainer?.workoutConfig?.exerciseThreshold?.let {
                    if (it > 2) it else 900
                } ?: 900) * 1000L, 1_000L)
            pauseCounter?.start()
        }
    }

    fun cancelDelayedPause() {
        isAppInBackground = false
        pauseCounter?.cancel()
    }

    fun showPausedState(): Boolean {
        return chronometerPauseListener.value ?: false
    }

    fun showThumbnail(): Boolean =
        TrainerRepository.trainer?.trainer?.workoutConfig?.showThumbnailInWorkoutProgress == true

    /**
     * Cancels only the timer that matches the active cell's kind, and the remaining seconds stay
     * in the last* fields. Duration is checked before AMRAP and EMOM, so a duration exercise in an
     * AMRAP group leaves the AMRAP clock running.
     */
    private fun pauseCounters() {
        if (activeIndex >= stateCells.size) return
        val activeCell = stateCells[activeIndex]

        if (activeCell is RestCell) {
            restCounter?.cancel()
        } else if (activeCell is ExerciseCell && isDuration(activeCell)) {
            preDurationCounter?.cancel()
            durationCounter?.cancel()
        } else if (activeCell is ExerciseCell && isAmrap(activeCell)) {
            amrapCounter?.cancel()
        } else if (activeCell is ExerciseCell && isEmom(activeCell)) {
            emomCounter?.cancel()
        }
    }

    /**
     * Mirrors pauseCounters. For a duration exercise the lead-in resumes while it has seconds
     * left, and otherwise the main countdown resumes from lastExerciseCountTillFinish.
     */
    private fun resumeCounters() {
        if (activeIndex >= stateCells.size) return
        val activeCell = stateCells[activeIndex]

        if (activeCell is RestCell) {
            restCounter?.cancel()
            restCounter =
                RestCounter(lastRestCountTillFinish * 1_000L, 1_000L)
            restCounter?.start()
        } else if (activeCell is ExerciseCell && isDuration(activeCell)) {
            if (lastPreExerciseCountTillFinish > 0) {
                preDurationCounter?.cancel()
                preDurationCounter =
                    PreDurationCounter(lastPreExerciseCountTillFinish * 1_000L,
                        1_000L)
                preDurationCounter?.start()
            } else {
                durationCounter?.cancel()
                durationCounter =
                    DurationCounter(lastExerciseCountTillFinish * 1_000L, 1_000L)
                durationCounter?.start()
            }
        } else if (activeCell is ExerciseCell && isAmrap(activeCell)) {
            amrapCounter?.cancel()
            amrapCounter =
                AmrapCounter(lastAmrapCountTillFinish * 1_000L, 1_000L)
            amrapCounter?.start()
        } else if (activeCell is ExerciseCell && isEmom(activeCell)) {
            emomCounter?.cancel()
            emomCounter =
                EmomCounter(lastEmomCountTillFinish * 1_000L, 1_000L)
            emomCounter?.start()
        }
    }

    /**
     * With onlyExercise on a rest cell nothing is paused, but isInfoShown is still set, so the
     * rest timer's finish will pause instead of advancing.
     */
    fun requestPause(onlyExercise: Boolean = false) {
        this.isInfoShown = onlyExercise
        if (onlyExercise && getActiveCell() is RestCell)
            return
        pauseCounters()
        pauseListener.postValue(true)
        if (!onlyExercise)
            chronometerPauseListener.postValue(true)
    }

    fun requestResume() {
        this.isInfoShown = false
        resumeCounters()
        pauseListener.postValue(false)
        chronometerPauseListener.postValue(false)
    }

    /**
     * True only when logRepWeight is on and the active exercise's ref type is reps or reps with
     * weight. The ref type comes from the exercise meta, or from the exercise detail when the meta
     * has none. Calling it also stamps endTime on the active exercise.
     */
    fun canLog(): Boolean {
        if (logRepWeight) {
            (getActiveCell() as? ExerciseCell)?.let { activeCell ->
                activeCell.endTime = System.currentTimeMillis()
                if (!hasCompletedThreshold(activeCell))
                    return false

                val refType = if (activeCell.exMeta().ref_type == null)
                    activeCell.exWrap()?.exDetail?.type else activeCell.exMeta().ref_type

                return ExerciseType.REPS.value == refType
                        || ExerciseType.REPS_W_WEIGHT.value == refType
            }
        }
        return false
    }

    fun setActiveTimeElapsed(secs: Int) {
        this.totalActiveTimeElapsed = secs
    }

    /**
     * Writes one set's reps and weight under the active cell's log key without marking the set
     * complete. The list is padded first, to currentSet entries for AMRAP and to totalSets
     * otherwise. For example, totalSets 4 and setIndex 2 on an empty list give 4 entries with
     * index 2 filled. An index past the padded size throws IndexOutOfBoundsException.
     */
    fun saveWeightReps(setIndex: Int, weight: Double, rep: Int, totalSets: Int) {
        val currentExCell = (getActiveCell() as? ExerciseCell)
        val key =
            "${currentExCell?.exerciseWrap?.remotePath}:group" + currentExCell?.groupIndex +
                    if ((currentExCell?.exerciseRepeatIndex ?: 0) > 0) ":" + currentExCell?.exerciseRepeatIndex
                    else ""
        val cloned = WorkoutDayWiseRepository.localCopy
        cloned?.let { clone ->
            clone.dayWise.let { dayWise ->
                if (dayWise.log == null)
                    dayWise.log = HashMap()
                val exLogArray =
                    clone.dayWise.log?.get(key) ?: ArrayList()
                if (currentExCell != null && isAmrap(currentExCell)) {
                    repeat(
                        (currentExCell.currentSet - exLogArray.size)) {
                        exLogArray.add(WorkoutLog(ref_type = currentExCell.exMeta().ref_type))
                    }
                } else if (totalSets > 0 && totalSets > exLogArray.size) {
                    repeat(totalSets - exLogArray.size) {
                        exLogArray.add(WorkoutLog(ref_type = currentExCell?.exMeta()?.ref_type))
                    }
                }
                exLogArray.get(setIndex).run {
                    value = rep
                    this.weight = weight
                    ref_type = currentExCell?.exMeta()?.ref_type
                    eid = currentExCell?.exWrap()?.id
                    name = currentExCell?.exWrap()?.exDetail?.nameLocalized
                }
                dayWise.log?.put(key, exLogArray)
            }
        }
    }

    /**
     * First tries the info entry keyed 'id:type', returning that set's weight or, when it is null
     * or 0, the last positive weight (which may be null). It then tries an entry keyed by the bare
     * id. With neither entry it returns 10.0.
     */
    fun lastWeightLogged(exerciseCell: ExerciseCell): Double? {
        exerciseCell.exWrap()?.let { exerciseWrap ->
            val exKey = "${exerciseWrap.id}:${exerciseWrap.exDetail.type}"
            WorkoutDayWiseRepository.localExerciseInfoCopy?.data?.get(exKey)?.sets?.let { sets ->
                val setWeight = sets.getOrNull(exerciseCell.currentSet - 1)?.weight
                return if (setWeight == null || setWeight == 0.0) {
                    sets.lastOrNull { it.weight != null && it.weight!! > 0.0 }?.weight
                } else setWeight
            }

            WorkoutDayWiseRepository.localExerciseInfoCopy?.data?.keys?.firstOrNull { it == exerciseWrap.id }
                ?.let { key ->
                    WorkoutDayWiseRepository.localExerciseInfoCopy?.data?.get(key)?.sets?.let { sets ->
                        return sets.getOrNull(exerciseCell.currentSet - 1)?.weight
                            ?: sets.lastOrNull()?.weight
                    }
                }
        }
        return 10.0
    }

    private val mCastStatusLive = MutableLiveData<Event<ChromeCastStatus>>()
    private var mCastStatus: ChromeCastStatus = ChromeCastStatus.LOCAL
    private var mCastSessionId: String? = null

    private var mPlayerTarget: VideoPlayerTarget = VideoPlayerTarget.LOCAL

    private val mPlayerTargetLive = MutableLiveData<VideoPlayerTarget>()

    fun getMCastStatusLive(): MutableLiveData<Event<ChromeCastStatus>> = mCastStatusLive

    fun getMPlayerTargetLive(): MutableLiveData<VideoPlayerTarget> = mPlayerTargetLive

    /**
     * The status is wrapped in an Event before posting, and the session id is kept alongside it.
     */
    fun setCastStatus(status: ChromeCastStatus, session: String) {
        mCastStatus = status
        mCastSessionId = session
        mCastStatusLive.postValue(Event(status))
    }

    fun getWorkoutPlaceholder(): String? {
        return workout?.thumbnail
    }

    /**
     * Plain video can always be cast, and Vimeo only when the trainer's vimeo feature is on.
     */
    val castSupportedTypes: List<String> get() {
        val types = listOf(MediaEnums.VIDEO.value).toMutableList()
        if (TrainerRepository.trainer?.trainer?.features?.vimeo == true) {
            types.add(MediaEnums.VIMEO.value)
        }
        return types
    }

    /**
     * Each assignment also posts the new target to mPlayerTargetLive.
     */
    var playerTarget: VideoPlayerTarget get() = mPlayerTarget

        set(target) {
        mPlayerTarget = target
        mPlayerTargetLive.postValue(target)
    }

    fun getMConnectionLive(): MutableLiveData<Event<Boolean>> = mConnectionLive
    /**
     * Starts with the connection state at construction, and the network callbacks below post each
     * change.
     */
    private val mConnectionLive = MutableLiveData<Event<Boolean>>(Event(isConnected()))

    /**
     * Background music on selects the first stream, and off selects the second. A cached Vimeo URL
     * is converted with getPlayableUrlFromSecureUrl. Otherwise the last path segment of the
     * stream's media URL is used as the Vimeo id and resolved.
     */
    suspend fun getChromecastPlayableVideo(): String {
        return if (isBGMusicEnabled()) {
            if (firstStreamMedia?.vimeoPlayableVideo != null)
                VimeoRepository.getPlayableUrlFromSecureUrl(firstStreamMedia?.vimeoPlayableVideo!!)
            else resolveVimeoChromecastVideo(Uri.parse(firstStreamMedia?.mediaUrl)?.lastPathSegment
                ?: "",
                firstStreamMedia)
        } else {
            if (secondStreamMedia?.vimeoPlayableVideo != null)
                VimeoRepository.getPlayableUrlFromSecureUrl(secondStreamMedia?.vimeoPlayableVideo!!)
            else resolveVimeoChromecastVideo(Uri.parse(secondStreamMedia?.mediaUrl)?.lastPathSegment
                ?: "",
                secondStreamMedia)
        }

    }

    /**
     * Caches the resolved URL in the stream, or an empty string on failure. A cached empty string
     * is non-null, so later calls take the cached branch instead of resolving again.
     */
    private suspend fun resolveVimeoChromecastVideo(
        videoId: String,
        stream: ChromecastPlayableVideo?
    ): String {
        val result = VimeoRepository.getVimeoPlayableChromecastUrl(videoId)
        if (result.isSuccessful)
            stream?.vimeoPlayableVideo = result.data()?.url
        else stream?.vimeoPlayableVideo = ""
        return stream?.vimeoPlayableVideo ?: ""
    }

    /**
     * Returns Unit when at least one media exists and resolution has started, and null when there
     * is neither. With both media, the second is resolved inside the first's callback, so both
     * models reach resolveInitStreamUrls in one call.
     */
    fun initStreams(workout: Workout): Unit? {
        val firstMedia: Media? = workout.media?.getOrNull(0)
        val secondMedia: Media? = workout.mediaBGOff

        if (firstMedia != null) {
            firstMedia.resolveUrlWorkout { resolvedFirst, firstUrl ->
                val firstModel = ResolvedMediaModel(resolvedFirst, firstUrl)
                if (secondMedia != null) {
                    secondMedia.resolveUrlWorkout { resolvedSecond, secondUrl ->
                        resolveInitStreamUrls(
                            this@LiveWorkoutViewModel,
                            firstMedia,
                            secondMedia,
                            firstModel,
                            ResolvedMediaModel(resolvedSecond, secondUrl))
                    }
                } else {
                    resolveInitStreamUrls(
                        this@LiveWorkoutViewModel,
                        firstMedia,
                        secondMedia,
                        firstModel,
                        null)
                }
            }
            return Unit
        }
        if (secondMedia != null) {
            secondMedia.resolveUrlWorkout { resolvedMedia, url ->
                resolveInitStreamUrls(
                    this@LiveWorkoutViewModel,
                    firstMedia,
                    secondMedia,
                    null,
                    ResolvedMediaModel(resolvedMedia, url))
            }
            return Unit
        }
        return null
    }

    /**
     * If both URLs are non-empty and the first is neither YouTube nor a GIF, both streams are
     * posted and recorded for casting. If both are non-empty and the first is YouTube or a GIF,
     * only the first is used. With only one URL, that one is posted as a single stream and
     * recorded in firstStreamMedia.
     */
    private fun resolveInitStreamUrls(
        model: LiveWorkoutViewModel,
        media: Media?,
        media2: Media?,
        model1: ResolvedMediaModel?,
        model2: ResolvedMediaModel?,
    ) {
        if (!model1?.resolvedUrl.isNullOrEmpty() && !model2?.resolvedUrl.isNullOrEmpty()) {
            val isYoutube = model1?.resolvedUrl?.contains(MediaEnums.YOUTUBE.value) == true
            val isGif = model1?.resolvedUrl?.endsWith(".gif") == true
            if (!isYoutube && !isGif) {
                // Both streams are playable videos
                model.launch {
                    model.multipleStreamLiveData.postValue(Pair(model1!!, model2!!))
                    model.firstStreamMedia = ChromecastPlayableVideo(
                        media?.type?.toMediaEnum(MediaEnums.VIDEO)?.value ?: MediaEnums.VIDEO.value,
                        model1?.resolvedUrl ?: "",
                        model1?.resolvedUrl)
                    model.secondStreamMedia = ChromecastPlayableVideo(
                        media2?.type?.toMediaEnum(MediaEnums.VIDEO)?.value ?: MediaEnums.VIDEO.value,
                        model2?.resolvedUrl ?: "",
                        model2?.resolvedUrl)
                }
                return
            }
            model.singleStreamLiveData.postValue(model1)
            // This branch keeps the media's raw type string, falling back to YouTube, instead of
            // mapping it through toMediaEnum.
            model.firstStreamMedia = ChromecastPlayableVideo(
                media?.type ?: MediaEnums.YOUTUBE.value,
                model1?.resolvedUrl ?: "",
                model1?.resolvedUrl)
            return
        }

        if (!model1?.resolvedUrl.isNullOrEmpty()) {
            model.singleStreamLiveData.postValue(model1)
            val medvType =
                media?.type?.toMediaEnum(MediaEnums.VIDEO)?.value ?: MediaEnums.VIDEO.value

            model.firstStreamMedia =
                ChromecastPlayableVideo(medvType, model1?.resolvedUrl ?: "", model1?.resolvedUrl)
            return
        }

        if (!model2?.resolvedUrl.isNullOrEmpty()) {
            model.singleStreamLiveData.postValue(model2)
            val medType =
                media?.type?.toMediaEnum(MediaEnums.VIDEO)?.value ?: MediaEnums.VIDEO.value
            model.firstStreamMedia = ChromecastPlayableVideo(
                medType,
                model2?.resolvedUrl ?: "",
                model2?.resolvedUrl)
        }
    }

    /**
     * Posts the loading flag, then runs the fetch on the main dispatcher and hands the resulting
     * cells to the callback.
     */
    fun getAlternateExercises(
        exCell: ExerciseCell,
        alternates: (cells: List<WorkoutDetailCardExerciseCell>) -> Unit) {
        loadDataLD.postValue(true)
        launch(Dispatchers.Main) {
            fetchAlternateExercises(exCell, alternates, this@LiveWorkoutViewModel)
        }
    }

    /**
     * Switches every incomplete cell in the active group that uses the same exercise meta, which
     * covers its remaining sets, and the active cell itself. It then resets and restarts the
     * active cell so its timers use the new exercise, and resumes. On a rest cell it only resumes.
     */
    fun switchToAlternate(exRef: String) {
        getActiveCell()?.let {
            if (it is ExerciseCell) {
                val exerciseCells = stateCells.filterIsInstance<ExerciseCell>().filter {
                    it.groupIndex == (getActiveCell() as ExerciseCell).groupIndex
                            && it.exercise.refPath == (getActiveCell() as ExerciseCell).exercise.refPath
                            && !it.isComplete()
                }
                exerciseCells.forEach {
                    it.switchAlt(exRef)
                }
                it.switchAlt(exRef)
                resetCurrent()
                setCurrent()
                exerciseReloadLiveData.value = it
            }
        }
        requestResume()
    }

    override fun onConnectedToNetwork() {
        super.onConnectedToNetwork()
        mConnectionLive.postValue(Event(isConnected()))
    }

    override fun onDisconnectedFromNetwork() {
        super.onDisconnectedFromNetwork()
        mConnectionLive.postValue(Event(isConnected()))
    }

    /**
     * Lead-in countdown. Ticks round milliseconds to whole seconds, so 5600 ms shows 6. One second
     * after finishing it pauses if the app is backgrounded or info is shown, auto-advances when
     * autoScrollEnabled, and otherwise stays put.
     */
    inner class PreDurationCounter(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            lastPreExerciseCountTillFinish = 0
            preDurationTimerLiveData.value = 0
            Handler().postDelayed({
                if (isAppInBackground == true || isInfoShown) {
                    preDurationCounter?.cancel()
                    requestPause()
                } else if (autoScrollEnabled) {
                    jumpToNext()
                }
            }, 1_000L)
        }

        override fun onTick(millisUntilFinished: Long) {
            isPreDurationComplete = false
            lastPreExerciseCountTillFinish =
                Math.round(millisUntilFinished / 1_000.0f)
            preDurationTimerLiveData.value =
                lastPreExerciseCountTillFinish
            if (lastPreExerciseCountTillFinish <= aboutToFinishOffset()
                && countDownAboutToFinish.value == false && exerciseDing) {
                countDownAboutToFinish.value = true
            }
        }
    }

    /**
     * Number of seconds left at which ticks raise countDownAboutToFinish.
     */
    private fun aboutToFinishOffset(): Int {
        return 2
    }

    /**
     * Main countdown for a duration exercise. It rounds seconds the same way and uses the same
     * finish rule as the lead-in, and jumpToNext then either switches sides or moves on.
     */
    inner class DurationCounter(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            lastExerciseCountTillFinish = 0
            durationTimerLiveData.value = 0
            Handler().postDelayed({
                if (isAppInBackground == true || isInfoShown) {
                    pauseCounter?.cancel()
                    requestPause()
                } else if (autoScrollEnabled) {
                    jumpToNext()
                }
            }, 1_000L)
        }

        override fun onTick(millisUntilFinished: Long) {
            lastExerciseCountTillFinish =
                Math.round(millisUntilFinished / 1_000.0f)
            durationTimerLiveData.value =
                lastExerciseCountTillFinish

            if (lastExerciseCountTillFinish <= aboutToFinishOffset()
                && countDownAboutToFinish.value == false && exerciseDing) {
                countDownAboutToFinish.value = true
            }
        }
    }

    /**
     * Countdown for a rest cell. Its one-second delayed finish pauses or auto-advances under the
     * same conditions as the other timers.
     */
    inner class RestCounter(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            lastRestCountTillFinish = 0
            restTimerLiveData.value = 0
            Handler().postDelayed({
                if (isAppInBackground == true || isInfoShown) {
                    pauseCounter?.cancel()
                    requestPause()
                } else if (autoScrollEnabled) {
                    jumpToNext()
                }
            }, 1_000L)
        }

        override fun onTick(millisUntilFinished: Long) {
            lastRestCountTillFinish = Math.round(millisUntilFinished / 1_000.0f)
            restTimerLiveData.value = lastRestCountTillFinish

            if (lastRestCountTillFinish <= aboutToFinishOffset()
                && countDownAboutToFinish.value == false && exerciseDing) {
                countDownAboutToFinish.postValue(true)
            }
        }
    }

    /**
     * Only tracks the AMRAP time left. Finishing does not advance the session: it zeroes the
     * remaining seconds, which lets canExitAmrap allow leaving the group.
     */
    inner class AmrapCounter(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            lastAmrapCountTillFinish = 0
            amrapTimerLiveData.value = 0
        }

        override fun onTick(millisUntilFinished: Long) {
            lastAmrapCountTillFinish = Math.round(millisUntilFinished / 1_000.0f)
            amrapTimerLiveData.value = lastAmrapCountTillFinish
        }
    }

    /**
     * Per-exercise EMOM countdown. When it finishes, the session advances or pauses just as with
     * the duration and rest timers.
     */
    inner class EmomCounter(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            lastEmomCountTillFinish = 0
            emomTimerLiveData.value = 0
            Handler().postDelayed({
                if (isAppInBackground == true || isInfoShown) {
                    pauseCounter?.cancel()
                    requestPause()
                } else if (autoScrollEnabled) {
                    jumpToNext()
                }
            }, 1_000L)
        }

        override fun onTick(millisUntilFinished: Long) {
            lastEmomCountTillFinish = Math.round(millisUntilFinished / 1_000.0f)
            emomTimerLiveData.value = lastEmomCountTillFinish

            if (lastEmomCountTillFinish <= aboutToFinishOffset()
                && countDownAboutToFinish.value == false && exerciseDing) {
                countDownAboutToFinish.postValue(true)
            }
        }
    }

    /**
     * Keeps isAppInBackground true while it runs, and on finish posts delayedPauseLiveData for the
     * screen to act on. It does not cancel any workout timer itself.
     */
    inner class PauseCounter(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            isAppInBackground = true
            delayedPauseLiveData.postValue(true)
        }

        override fun onTick(millisUntilFinished: Long) {
            isAppInBackground = true
        }

    }

    /**
     * Any exercise load or change reposts the cell list, which lets postList attach logs to cells
     * whose wraps just arrived.
     */
    inner class ExerciseObserver : Observer<Resource<ExerciseWrap>> {
        override fun onChanged(it: Resource<ExerciseWrap>) {
            postList()
        }
    }

    /**
     * Returns a LiveWorkoutViewModel whatever modelClass is requested, through an unchecked cast
     * to T.
     */
    class PrefViewModelFactory(private val mApplication: Application,
                               private val appPreference: AppPreference) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T = LiveWorkoutViewModel(
            mApplication,
            appPreference)
                as T
    }
}
