/*
 * Holds the editable per-set logs (reps, weight, duration) for one exercise slot in a workout
 * group on a given day, and publishes them as a list of UI cells. setUp resolves the exercise,
 * then initDayWise observes the stored day record, keeps a working copy of it, loads alternate
 * exercises named in existing logs, and calls initLocalState and postUpdate. initLocalState builds
 * the mutable log list once, and postUpdate turns it into stateCellsLiveData. User actions change
 * that list in place, and save writes it back under logKey() into the day record before handing it
 * to the repository.
 */
package com.seltafen.fitness.ui.workout

import android.app.Application
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.modules.home.HomeDataUtils.WorkoutTypes
import com.seltafen.fitness.modules.profile.cell.trackmeasurementcells.SaveTracksCell
import com.seltafen.fitness.modules.workout.utils.ExerciseRepetitionsType.FIXED
import com.seltafen.fitness.modules.workout.utils.ExerciseRepetitionsType.PERSET
import com.seltafen.fitness.modules.workout.utils.ExerciseRepetitionsType.RANGE
import com.seltafen.fitness.modules.workout.utils.ExerciseType
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.WorkoutDayWiseWrap
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.core.ExerciseData
import com.seltafen.repository.core.ExerciseRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.WorkoutDayWiseRepository
import com.seltafen.repository.data.ExerciseMeta
import com.seltafen.repository.data.Workout
import com.seltafen.repository.data.WorkoutLog
import com.seltafen.repository.data.WorkoutSetType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RepWeightEditViewModel(val app: Application) : BaseScopeViewModel(app) {

    private val DEFAULT_REP = 10
    /**
     * Fallback duration used when the meta gives none or zero; 5 * 60 evaluates to 300.
     */
    private val DEFAULT_DURATION = 5 * 60
    private val DEFAULT_WEIGHT = 10.0

    var primaryExerciseData: ExerciseData? = null
    private var workout: Workout? = null
    private var dayId: String? = null
    private var selectedGroupIndex: Int? = null
    private var selectedExerciseIndex: Int = 0
    /**
     * One list reused on every postUpdate: it is cleared, refilled and then posted, so observers
     * get the same list object each time.
     */
    private val stateCells: MutableList<Cell> = arrayListOf()

    @VisibleForTesting
    val alternateExercises = arrayListOf<ExerciseData>()

    /**
     * Working copy of the latest successful day record; save writes the edited logs into it.
     */
    private var savedDayWiseState: WorkoutDayWiseWrap? = null

    //local state
    private var localAltPickerState: LogExerciseSpinnerCell? = null
    /**
     * Pair of the logKey() and the mutable log list being edited. It is created once in
     * initLocalState and then changed in place by every edit, so later day-record emissions never
     * overwrite unsaved edits.
     */
    private var localExerciseLogState: Pair<String, MutableList<WorkoutLog>>? = null
    /**
     * -1 means no set is marked; otherwise it is the zero-based index of the set awaiting
     * deletion.
     */
    private var indexSelectedForDeletion = -1;

    /**
     * Picker entry meaning that sets use different exercises; postUpdate and initLocalState test
     * for it by comparison against this single instance.
     */
    private val differentAltSpinnerCell = LogExerciseSpinnerCell(
        "different_exercises",
        app.getString(R.string.differentAlternates)
    )

    val dayMediatorLiveData = MediatorLiveData<WorkoutDayWiseWrap>()
    val exerciseNameLiveData = MediatorLiveData<String>()
    val dayWiseLiveData = MutableLiveData<WorkoutDayWiseWrap>()
    val stateCellsLiveData = MutableLiveData<List<Cell>>()

    @VisibleForTesting
    fun logKey(): String {
        return primaryExerciseData?.exMeta?.refPath + ":group$selectedGroupIndex" +
                if (selectedExerciseIndex > 0) ":$selectedExerciseIndex" else ""
    }

    fun setUp(
        wo: Workout,
        dayId: String?,
        selectedExercise: String,
        selectedGroupIndex: Int,
        exIndexInGroup: Int
    ) {
        this.selectedGroupIndex = selectedGroupIndex
        this.selectedExerciseIndex = exIndexInGroup
        workout = wo
        this.dayId = dayId
        // The exercise index selects among the entries of the group whose refPath matches, so it
        // counts repeats of the same exercise, not positions in the group.
        val wOGroup = wo.wOGroups?.getOrNull(selectedGroupIndex)
        val exMeta =
            wOGroup?.exerciseMetaList?.filter { it.refPath == selectedExercise }
                ?.getOrNull(selectedExerciseIndex) ?: return

        // If the exercise document is not cached, primaryExerciseData stays null and no day data
        // is loaded.
        val doc = ExerciseRepository.getCachedData(selectedExercise) ?: return
        this.primaryExerciseData = ExerciseData(exMeta, doc)

        // Runs on the main dispatcher because MediatorLiveData.addSource must be called on the
        // main thread.
        launch(Dispatchers.Main) {
            initDayWise(wo)
        }
    }

    @VisibleForTesting
    fun initDayWise(daySettings: Workout) {
        val exerciseData = primaryExerciseData ?: return
        val planId = PlanRepository.getActivePlan()?.id ?: "free"
        // Lookup id built from four parts: day id, workout id, workout type value and plan id,
        // with the plan id falling back to "free".
        val workoutId = "${dayId}:${daySettings.id}:${WorkoutTypes.WORKOUT.value}:$planId"
        val localLiveData = WorkoutDayWiseRepository.getWorkoutDayWiseById(workoutId)

        // Runs for every emission of the repository LiveData; only successful, non-null results
        // update state, but dayWiseLiveData is posted on every emission.
        dayMediatorLiveData.addSource(localLiveData) {
            if (it.isSuccessful) {
                val dayWiseWrap = it.data() as WorkoutDayWiseWrap?
                if (dayWiseWrap != null) {
                    savedDayWiseState = WorkoutDayWiseWrap(
                        dayWiseWrap.id,
                        dayWiseWrap.remotePath, dayWiseWrap.dayWise.copy()
                    )
                    // The stored workoutId keeps only the first two parts, day id and workout id,
                    // not the full four-part lookup id.
                    savedDayWiseState!!.dayWise.workoutId = "${dayId}:${daySettings.id}"
                    savedDayWiseState!!.dayWise.plan_id = planId
                    savedDayWiseState!!.dayWise.type = WorkoutTypes.WORKOUT.value
                    launch {
                        val logKey = logKey()
                        // Ids of the exercises already logged under this key, other than the
                        // primary one; logs without an eid are skipped.
                        val eids = dayWiseWrap.dayWise.log?.get(logKey)
                            ?.mapNotNull { log -> log.eid }
                            ?.filter { eid -> eid != exerciseData.exWrap.id } ?: emptyList()

                        // Drops ids that are already loaded as alternates, so only new ids are
                        // fetched.
                        val uncachedFilteredExIds = eids.toSet()
                            .filterNot { currentList -> alternateExercises.map { it.exWrap.id }.contains(currentList) }

                        val tempAltExData = arrayListOf<ExerciseData>()

                        // The loading flag is raised only when at least one of the ids is not in
                        // the exercise cache.
                        if (!ExerciseRepository.areExIdsCached(uncachedFilteredExIds)) {
                            loadDataLD.postValue(true)
                        }

                        uncachedFilteredExIds.forEach { uncachedExId ->
                            ExerciseRepository.getDocument(uncachedExId) { exWrap ->
                                exWrap?.let { tempAltExData.add(ExerciseData(exerciseData.exMeta, it)) }
                            }
                        }

                        loadDataLD.postValue(false)
                        alternateExercises.addAll(tempAltExData)
                        initLocalState()
                        postUpdate()
                    }
                }
            }
            dayWiseLiveData.postValue(WorkoutDayWiseRepository.localCopy)
        }
    }

    private fun valueOf(
        exerciseMeta: ExerciseMeta,
        setNumber: Int = 0,
        default: Int = 0
    ):
            Int? {
        return when {
            exerciseMeta.type == FIXED.value -> {
                exerciseMeta.values?.getOrNull(0)
            }
            exerciseMeta.type == RANGE.value -> {
                exerciseMeta.values?.firstOrNull() ?: default
            }
            exerciseMeta.type == PERSET.value -> {
                val index = exerciseMeta.values?.size?.minus(1)
                val mIndex = (index?.let { minOf(setNumber, it) }) ?: setNumber
                exerciseMeta.values?.getOrNull(mIndex) ?: default
            }
            else -> default
        }
    }

    /**
     * FIXED gives the first weight. RANGE gives the set's weight or the last one when out of
     * bounds: [20.0,25.0] with set 3 gives 25.0. PERSET does not clamp and falls back to
     * DEFAULT_WEIGHT; other types also get DEFAULT_WEIGHT.
     */
    private fun weightOf(exerciseMeta: ExerciseMeta, setNumber: Int = 0): Double? {
        return when {
            exerciseMeta.type == FIXED.value -> {
                exerciseMeta.weights?.getOrNull(0)
            }
            exerciseMeta.type == RANGE.value -> {
                exerciseMeta.weights?.let {
                    if (setNumber < 0 || setNumber > it.lastIndex) it.lastOrNull() else it[setNumber]
                }
            }
            exerciseMeta.type == PERSET.value -> {
                exerciseMeta.weights?.getOrNull(setNumber) ?: DEFAULT_WEIGHT
            }
            else -> DEFAULT_WEIGHT
        }
    }

    private fun defaultWorkoutLogs(
        exerciseData: ExerciseData,
        setCount: Int
    ): ArrayList<WorkoutLog> {
        // Builds one log per set for rep-based and duration-based exercises; any other ref_type
        // adds nothing, so the list can be shorter than setCount or empty.
        val exerciseMeta = exerciseData.exMeta
        val workoutLogs = arrayListOf<WorkoutLog>()
        repeat(setCount) { index ->
            if (exerciseMeta.ref_type == ExerciseType.REPS.value || exerciseMeta.ref_type == ExerciseType.REPS_W_WEIGHT.value) {
                var rep = valueOf(exerciseMeta, index, DEFAULT_REP)
                // A null or zero weight becomes DEFAULT_WEIGHT before the REPS check, which then
                // forces 0.0 for exercises without weight.
                var weight: Double? = weightOf(exerciseMeta, index).let {
                    if (it == null || it == 0.0) DEFAULT_WEIGHT
                    else it
                }
                if (exerciseMeta.ref_type == ExerciseType.REPS.value) {
                    weight = 0.0
                }
                // Only zero is replaced here; a null rep from a FIXED meta without values ends up
                // as 0 in the log.
                if (rep == 0) rep = DEFAULT_REP
                // Converts the weight with localUnit for "weight" after all defaults are applied.
                weight = weight?.let { it.localUnit("weight") }
                workoutLogs.add(
                    WorkoutLog(
                        value = rep ?: 0,
                        weight = weight ?: 0.0,
                        duration = 0,
                        ref_type = exerciseMeta.ref_type,
                        eid = exerciseData.exWrap.id,
                        name = exerciseData.exWrap.exDetail.nameLocalized
                    )
                )
            } else if (exerciseMeta.ref_type == ExerciseType.DURATION.value) {
                var duration = valueOf(exerciseMeta, index, DEFAULT_DURATION)
                // A missing or zero duration falls back to DEFAULT_DURATION.
                if (duration == null || duration == 0) {
                    duration = DEFAULT_DURATION
                }
                workoutLogs.add(
                    WorkoutLog(
                        value = 0,
                        weight = 0.0,
                        duration = duration ?: 0,
                        ref_type = exerciseMeta.ref_type,
                        eid = exerciseData.exWrap.id,
                        name = exerciseData.exWrap.exDetail.nameLocalized
                    )
                )
            }
        }
        return workoutLogs
    }

    @VisibleForTesting
    fun initLocalState() {
        val exerciseData = primaryExerciseData ?: return

        val groupIndex = selectedGroupIndex ?: return
        val group = workout?.wOGroups?.getOrNull(groupIndex) ?: return
        // AMRAP groups always get one set; for other groups a null sets count stops
        // initialisation.
        val setCount =
            if (group.type == WorkoutSetType.AMRAP.value) 1 else group.sets ?: return

        if (localExerciseLogState == null) {
            // Copied with toMutableList so that edits do not change the list held in the working
            // day record.
            localExerciseLogState = logKey() to
                    (savedDayWiseState?.dayWise?.log?.get(logKey())?.toMutableList()
                        ?: arrayListOf())
        }

        val workoutLog = localExerciseLogState?.second ?: return
        // Computed before the default rebuild, so an empty log gives empty eids and the primary
        // option; logs without an eid count as the primary exercise.
        val eids = workoutLog.map { it.eid ?: exerciseData.exWrap.id }.toSet()
        if (workoutLog.isEmpty()) {
            val rebuiltLog = defaultWorkoutLogs(exerciseData, setCount)
            localExerciseLogState?.second?.clear()
            localExerciseLogState?.second?.addAll(rebuiltLog)
        }

        // The picker state is only touched when there are alternates to choose from
        if (alternateExercises.isNotEmpty()) {
            val primarySpinnerOption =
                LogExerciseSpinnerCell(
                    exerciseData.exWrap.id,
                    exerciseData.exWrap.exDetail.nameLocalized ?: "N/A"
                )
            localAltPickerState = when {
                // If every log is for the primary, the primary is shown; if every log is for one
                // alternate, that alternate is shown ("N/A" if it is not loaded); a mix shows the
                // "different" option.
                eids.isEmpty() || (eids.size == 1 && eids.first() == exerciseData.exWrap.id) -> {
                    primarySpinnerOption
                }
                eids.size == 1 -> {
                    val altId = eids.first()
                    val name =
                        alternateExercises.firstOrNull { it.exWrap.id == altId }
                            ?.exWrap?.exDetail?.nameLocalized
                            ?: "N/A"
                    LogExerciseSpinnerCell(altId, name)
                }
                else -> differentAltSpinnerCell
            }
        }
    }

    private fun updateStateValues(repWeightEditCell: RepWeightEditCell) {
        val localState = localExerciseLogState?.second ?: return
        // setIndex is one-based, so set 1 maps to list index 0.
        val log = localState[repWeightEditCell.setIndex - 1]
        log.value = repWeightEditCell.rep ?: 0
        log.weight = repWeightEditCell.weight ?: 0.0
        log.duration = repWeightEditCell.duration ?: 0
    }

    private fun setLogWithSelectedAlt(repWeightEditCell: RepWeightEditCell) {
        // Requires the cell to carry a selected alternate. Values the user typed for this set are
        // replaced by the alternate's meta values for the same set index, and the weight falls
        // back to 0.0 here.
        val selectedAltExercise = repWeightEditCell.selectedAltExercise!!
        val localState = localExerciseLogState?.second ?: return
        val altExerciseMeta = selectedAltExercise.exMeta
        val isDurationBased = selectedAltExercise.exMeta.ref_type == ExerciseType.DURATION.value
        val log = localState[repWeightEditCell.setIndex - 1]

        log.value = if (isDurationBased) 0
        else valueOf(altExerciseMeta, repWeightEditCell.setIndex - 1, DEFAULT_REP) ?: DEFAULT_REP

        log.weight = if (isDurationBased) 0.0
        else weightOf(altExerciseMeta, repWeightEditCell.setIndex - 1) ?: 0.0

        log.duration = if (isDurationBased)
            valueOf(altExerciseMeta, repWeightEditCell.setIndex - 1, DEFAULT_DURATION)
                ?: DEFAULT_DURATION
        else 0

        log.eid = selectedAltExercise.exWrap.id
        log.name = selectedAltExercise.exWrap.exDetail.nameLocalized
        log.ref_type = selectedAltExercise.exMeta.ref_type
    }

    @VisibleForTesting
    fun postUpdate() {
        val exerciseData = primaryExerciseData ?: return
        val localState = localExerciseLogState?.second ?: return
        val groupIndex = selectedGroupIndex ?: return

        // The group type is passed to every cell as groupType.
        val repRange = workout?.wOGroups?.getOrNull(groupIndex)?.type

        //change title
        if (alternateExercises.isNotEmpty()) {
            // The generic log title replaces the exercise name once any alternate is loaded.
            exerciseNameLiveData.postValue(app.getString(R.string.exerciseLogTitle))
        } else {
            exerciseNameLiveData.postValue(exerciseData.exWrap.exDetail.nameLocalized)
        }

        //populate ui
        val isMarkedForDeletion = indexSelectedForDeletion > -1
        stateCells.clear()
        // The title cell with the picker appears only when a picker state exists and alternates
        // are loaded; its options are the alternates followed by the "different" entry.
        if (localAltPickerState != null && alternateExercises.isNotEmpty()) {
            val spinnerItems: MutableList<LogExerciseSpinnerCell> =
                alternateExercises.map {
                    LogExerciseSpinnerCell(
                        it.exWrap.id,
                        it.exWrap.exDetail.nameLocalized ?: "N/A"
                    )
                }.toMutableList()

            if (spinnerItems.isNotEmpty()) {
                spinnerItems.add(differentAltSpinnerCell)
            }

            stateCells.add(
                RepWeightExerciseTitleCell(
                    spinnerItems,
                    localAltPickerState ?: spinnerItems.first(),
                    isMarkedForDeletion
                )
            )
        }

        // One cell per log with a one-based setIndex. The ref type falls back to the primary
        // meta's ref_type, and the selected alternate falls back to the first alternate. While a
        // set is marked, every cell is disabled and only the marked one is flagged for deletion.
        val repWeightEditCell = localState
            .mapIndexed { index, workoutLog ->
                RepWeightEditCell(
                    exerciseRefType = workoutLog.ref_type ?: exerciseData.exMeta.ref_type!!,
                    groupType = repRange,
                    setIndex = index + 1,
                    rep = workoutLog.value,
                    weight = workoutLog.weight,
                    duration = workoutLog.duration,
                    isDiffAltSelected = localAltPickerState == differentAltSpinnerCell,
                    altExercises = alternateExercises,
                    selectedAltExercise = alternateExercises.firstOrNull { it.exWrap.id == workoutLog.eid }
                        ?: alternateExercises.firstOrNull(),
                    markedForDeletion = (index == indexSelectedForDeletion),
                    stateDisabled = isMarkedForDeletion
                )
            }
        stateCells.addAll(repWeightEditCell)
        stateCells.add(ExerciseRepsAddNewCell(isMarkedForDeletion))
        stateCells.add(
            SaveTracksCell(
                isMarkedForDeletion
            )
        )
        stateCellsLiveData.postValue(stateCells)
    }

    fun onAddSet() {
        // Uses the alternate shown in the picker; for the primary or the "different" entry the
        // primary exercise is used.
        var exercise = primaryExerciseData ?: return

        localAltPickerState?.let { spinnerCell ->
            if (spinnerCell.id != exercise.exWrap.id) {
                val alternate = alternateExercises.firstOrNull { it.exWrap.id == spinnerCell.id }
                exercise = alternate ?: exercise
            }
        }

        val log = localExerciseLogState?.second ?: return
        // The new set's index is the current size: with 3 logs the meta is read for set index 3.
        // Duration-based exercises get value 0, others get duration 0.
        val value = if (exercise.exMeta.ref_type != ExerciseType.DURATION.value)
            valueOf(exercise.exMeta, log.size) ?: DEFAULT_REP
        else 0
        val duration = if (exercise.exMeta.ref_type == ExerciseType.DURATION.value)
            valueOf(exercise.exMeta, log.size) ?: DEFAULT_DURATION
        else 0
        val weight = weightOf(exercise.exMeta, log.size)
            ?: DEFAULT_WEIGHT

        log.add(
            WorkoutLog(
                value = value,
                weight = weight,
                duration = duration,
                ref_type = exercise.exMeta.ref_type,
                eid = exercise.exWrap.id,
                name = exercise.exWrap.exDetail.nameLocalized
            )
        )
        postUpdate()
    }

    fun save() {
        // Does nothing until both the day record and the local log list exist.
        val wrap = savedDayWiseState ?: return
        val localState = localExerciseLogState ?: return
        if (wrap.dayWise.log == null) {
            wrap.dayWise.log = HashMap()
        }
        // Stores a fresh ArrayList copy, so edits made after saving do not change the saved entry.
        wrap.dayWise.log?.put(
            localState.first,
            arrayListOf<WorkoutLog>().apply { addAll(localState.second) })
        WorkoutDayWiseRepository.updateDayWise(wrap)
        WorkoutDayWiseRepository.updateAppInfo(wrap)
    }

    fun onAltChangeDefault(cell: RepWeightExerciseTitleCell) {
        // Ignores re-selecting the current option.
        if (localAltPickerState == cell.selectedAlt) return
        localAltPickerState = cell.selectedAlt
        // Choosing the "different" entry resolves to the primary exercise id.
        val exerciseId =
            if (cell.selectedAlt.id == differentAltSpinnerCell.id)
                primaryExerciseData?.exWrap?.id ?: return
            else cell.selectedAlt.id

        val groupIndex = selectedGroupIndex ?: return
        val group = workout?.wOGroups?.getOrNull(groupIndex) ?: return
        val setCount =
            if (group.type == WorkoutSetType.AMRAP.value) 1 else group.sets ?: return
        val exerciseData = alternateExercises.firstOrNull { it.exWrap.id == exerciseId }

        // Logs are rebuilt to defaults and cells reposted only when the id matches an entry in
        // alternateExercises; otherwise only the picker state changes.
        if (exerciseData != null) {
            val logs = defaultWorkoutLogs(exerciseData, setCount)
            localExerciseLogState?.second?.clear()
            localExerciseLogState?.second?.addAll(logs)
            postUpdate()
        }
    }

    fun deleteSet() {
        // Call only after onSetDelete has marked a set, since the marked index is removed
        // directly.
        val log = localExerciseLogState?.second ?: return
        log.removeAt(indexSelectedForDeletion)
        unMarkDeletion()
    }

    fun isMarkedForDeletion(): Boolean {
        return indexSelectedForDeletion > -1
    }

    fun unMarkDeletion() {
        indexSelectedForDeletion = -1
        postUpdate()
    }

    fun onAltChangePerSet(cell: RepWeightEditCell) {
        setLogWithSelectedAlt(cell)
        postUpdate()
    }

    fun onLogValueChange(cell: RepWeightEditCell) {
        // Changes the log in place without reposting cells, so the cells keep showing what the
        // user typed.
        updateStateValues(cell)
    }

    fun onSetDelete(cell: RepWeightEditCell) {
        // Marks the zero-based set and reposts with all cells disabled until deleteSet or
        // unMarkDeletion clears the mark.
        indexSelectedForDeletion = cell.setIndex - 1
        postUpdate()
    }
}
