/*
 * Builds the data for the home progression screen: a check-in header card, before/after photo
 * comparison cells, measurement progress rows and exercise best-value rows, each published through
 * its own LiveData. observePlanLiveData is the entry point. With an active plan it subscribes to
 * the check-in, measurement and exercise aggregates from AggregateRepository. Without one it falls
 * back to the newest check-in from the collection and posts empty measurement and exercise data.
 * Check-in aggregate emissions fill mLatestCheckInDoc and the firstCheckIn/lastCheckIn references,
 * which CheckInRepository then resolves into documents before the header and comparison cells are
 * built. The shared lists and maps are cleared and refilled on each emission, and results are
 * posted with postValue, most of them wrapped in Event.
 */
package com.seltafen.fitness.modules.progress.viewmodel

import android.app.Application
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.seltafen.fitness.modules.checkin.models.CheckInHeaderModel
import com.seltafen.fitness.modules.checkin.models.ComparePhotosModel
import com.seltafen.fitness.modules.checkin.models.MeasurementModel
import com.seltafen.fitness.modules.checkin.utils.CheckInUtils
import com.seltafen.fitness.modules.checkin.utils.MeasurementUnitUtils
import com.seltafen.fitness.modules.progress.cell.HomeProgressionEmptyImageCell
import com.seltafen.fitness.modules.progress.cell.HomeProgressionImageCell
import com.seltafen.fitness.modules.progress.cell.HomeProgressionSingleImageCell
import com.seltafen.fitness.modules.progress.cell.ProgressionExerciseCell
import com.seltafen.fitness.modules.progress.cell.ProgressionMeasurementCell
import com.seltafen.fitness.modules.progress.model.ProgressionComparisonImageModel
import com.seltafen.fitness.modules.progress.model.ProgressionComparisonSingleImageModel
import com.seltafen.fitness.modules.progress.model.ProgressionExerciseModel
import com.seltafen.fitness.modules.progress.model.ProgressionExerciseValueModel
import com.seltafen.fitness.modules.progress.model.ProgressionMeasurementModel
import com.seltafen.fitness.modules.progress.model.ProgressionValueModel
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.dumpError
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.BaseAggregateWrap
import com.seltafen.repository.components.CheckInAggregateWrap
import com.seltafen.repository.components.CheckInWrap
import com.seltafen.repository.components.ExerciseAggregateWrap
import com.seltafen.repository.components.MeasurementAggregateWrap
import com.seltafen.repository.components.PlanWrap
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.core.CheckInRepository
import com.seltafen.repository.core.ConfigRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.CheckIn
import com.seltafen.repository.data.ExerciseMax
import com.seltafen.repository.data.ExerciseType
import com.google.firebase.firestore.DocumentReference

import java.util.HashMap
import java.util.Locale

import kotlin.math.max
import kotlin.math.min
import kotlin.text.toDoubleOrNull
import kotlin.text.toIntOrNull

class HomeProgressionViewModel(val app: Application) : BaseScopeViewModel(app) {
    /**
     * Keys into mFirstLastCheckIn. getCheckInComparisonData and getComparisonDataForShare read the
     * resolved first and last check-ins under these two keys.
     */
    private val FIRST_CHECKIN = "first"
    private val LAST_CHECKIN = "last"
    /**
     * Last CheckInAggregateWrap taken from the aggregate source; it is reposted through
     * mCheckInAggregateLive after every emission, so a non-matching emission reposts the previous
     * wrap.
     */
    private var mCheckInAggregateWrap: CheckInAggregateWrap? = null
    /**
     * Up to two references to the newest check-ins, newest first, each either a DocumentReference
     * or a path String; getCheckInLiveData resolves them. In the collection fallback it holds the
     * remote path of the single newest check-in.
     */
    private var mLatestCheckInDoc = mutableListOf<Any?>()
    /**
     * Resolved CheckInWrap objects for mLatestCheckInDoc, kept unique by remote path, from which
     * the header card is built.
     */
    private val mLatestCheckInList = mutableListOf<CheckInWrap>()
    /**
     * Resolved earliest and latest check-ins that have photos, stored under FIRST_CHECKIN and
     * LAST_CHECKIN; an empty map makes the comparison show the empty cell.
     */
    private val mFirstLastCheckIn = mutableMapOf<String, CheckInWrap>()
    /**
     * Raw aggregate entries (reference or path) for the earliest and latest check-ins flagged with
     * photos; lastCheckIn stays null when only one such check-in exists.
     */
    private var firstCheckIn: Any? = null
    private var lastCheckIn: Any? = null

    val mPlanLive = MediatorLiveData<PlanWrap>()
    val mCheckInCountLive = MutableLiveData<Event<Int>>()
    val mCheckInAggregateLive = MediatorLiveData<CheckInAggregateWrap>()
    /**
     * Holds either the built CheckInHeaderModel or an Exception when no check-in card could be
     * produced.
     */
    val mCheckinCellLive = MediatorLiveData<Resource<CheckInHeaderModel>>()
    /**
     * Reused list: getCheckInComparisonData clears and refills it, then posts this same instance.
     */
    val mComparisonImageList = mutableListOf<Cell>()
    val mComparisonImageListLive = MediatorLiveData<Event<List<Cell>>>()

    /**
     * Measurement key to (check-in id to raw non-zero value), rebuilt on each getMeasurementData
     * call.
     */
    private val mMeasurementList = HashMap<String, HashMap<String, Any>>()
    /**
     * One model per measurable from MeasurementUnitUtils.getMeasurable, in that list's order.
     */
    val mMeasurementCellList = mutableListOf<ProgressionMeasurementModel>()
    val mMeasurementListLive = MediatorLiveData<Event<List<ProgressionMeasurementCell>>>()
    /**
     * Carries true when no measurable has a positive target.
     */
    val mMeasurementTargetLive = MediatorLiveData<Event<Boolean>>()

    /**
     * Cleared on every exercise aggregate emission before getExerciseData runs.
     */
    private val mExerciseLogs = hashMapOf<String, HashMap<String, ExerciseMax>>()
    val mExerciseProgressionLive =
        MediatorLiveData<Event<List<ProgressionExerciseCell>>>()


    /**
     * Starts all loading for the screen. MediatorLiveData.addSource throws when the same source is
     * already added with a different observer, so each source is removed before it is added. This
     * lets the method run more than once.
     */
    fun observePlanLiveData() {
        val activePlanWrapLive = PlanRepository.activePlan()
        if (activePlanWrapLive == null) {
            // Without an active plan, check-ins come from the collection query. Measurement and
            // exercise data are built from null, so empty lists are posted.
            mPlanLive.postValue(null)
            getCheckInCollectionData()
            getMeasurementData(null)
            getExerciseData(null)
            return
        }
        mPlanLive.removeSource(activePlanWrapLive)
        mPlanLive.addSource(activePlanWrapLive) { planWrapResource ->
            if (planWrapResource.isSuccessful()) {
                // Each successful plan emission re-subscribes to all three aggregates before the
                // plan itself is posted; a failed emission only posts null.
                loadCheckInAggregate()
                loadMeasurementAggregate()
                loadExerciseAggregate()
                mPlanLive.postValue(planWrapResource.data())
            } else mPlanLive.postValue(null)
        }
    }

    /**
     * Turns each check-in aggregate emission into the two newest check-in references and the
     * first/last photo check-in references. It then resolves them, or falls back to the collection
     * query when the emission failed.
     */
    private fun loadCheckInAggregate(){
        val aggregateCheckIn = AggregateRepository.observeCheckIns()
        mCheckInAggregateLive.removeSource(aggregateCheckIn)
        mCheckInAggregateLive.addSource(aggregateCheckIn){
            if(it.isSuccessful() && it.data() is CheckInAggregateWrap){
                mLatestCheckInDoc.clear()
                mCheckInAggregateWrap = it.data() as CheckInAggregateWrap?
                val checkins = mCheckInAggregateWrap?.checkInAggregates?.data?.entries?.map { it.key }?.toList()?.sortedBy { it.toIntOrNull()}?: listOf()
                // With two or more keys the newest and the one before it are taken, in that order;
                // keys [3, 5, 8] give the entries for 8 and then 5.
                if (checkins.size > 1) {
                    mCheckInAggregateWrap?.checkInAggregates?.data?.get(checkins[checkins.lastIndex])
                        ?.let { mLatestCheckInDoc.add(it) }
                    mCheckInAggregateWrap?.checkInAggregates?.data?.get(checkins[checkins.lastIndex-1])
                        ?.let { mLatestCheckInDoc.add(it) }
                } else if(checkins.size == 1) {
                    mCheckInAggregateWrap?.checkInAggregates?.data?.get(checkins.first())
                        ?.let { mLatestCheckInDoc.add(it) }
                }else{
                    mLatestCheckInDoc = mutableListOf()
                }

                // Photo keys are kept only when the same key also exists in data, so every chosen
                // key can be looked up below.
                val comparisonCheckIns = mCheckInAggregateWrap?.checkInAggregates?.photos?.keys?.toList()?.sortedBy { it.toIntOrNull() }?.filter { mCheckInAggregateWrap?.checkInAggregates?.data?.keys?.contains(it) == true }?: listOf()
                // These locals shadow the fields of the same name, which is why the assignments
                // below go through this.
                val firstCheckIn = comparisonCheckIns.firstOrNull { mCheckInAggregateWrap?.checkInAggregates?.photos?.get(it) == true }
                val lastCheckIn = comparisonCheckIns.reversed().firstOrNull { mCheckInAggregateWrap?.checkInAggregates?.photos?.get(it) == true }
                // Both lookups scan the same list with the same predicate, so they are null
                // together; then all comparison state is reset.
                if(firstCheckIn == null && lastCheckIn == null) {
                    this.firstCheckIn = null
                    this.lastCheckIn=null
                    mFirstLastCheckIn.clear()
                }else{
                    // A single photo check-in fills only the first slot, and any stale LAST entry
                    // is dropped so the comparison shows single images.
                    if(firstCheckIn == lastCheckIn){
                        this.firstCheckIn = mCheckInAggregateWrap?.checkInAggregates?.data?.get(firstCheckIn)
                        this.lastCheckIn = null
                        mFirstLastCheckIn.remove(LAST_CHECKIN)
                    }else{
                        this.firstCheckIn = mCheckInAggregateWrap?.checkInAggregates?.data?.get(firstCheckIn)
                        this.lastCheckIn = mCheckInAggregateWrap?.checkInAggregates?.data?.get(lastCheckIn)
                    }
                }

            }
            // A successful emission resolves the comparison and header documents; a failed one
            // falls back to the one-item collection query.
            if(it.isSuccessful()){
                getCheckInForComparison()
                getCheckInLiveData()
            }else{
                getCheckInCollectionData()
            }
            // On success the count is how many newest references were found (0 to 2); on failure 1
            // is posted.
            mCheckInCountLive.postValue(Event(if (it.isSuccessful()) mLatestCheckInDoc.size else 1))
            mCheckInAggregateLive.postValue(mCheckInAggregateWrap)
        }
    }

    /**
     * Each emission from the exercise aggregate rebuilds the exercise cells. Any failure, or data
     * that is not an ExerciseAggregateWrap, posts an empty list.
     */
    private fun loadExerciseAggregate() {
        val exerciseAggregate = AggregateRepository.observeExercise()
        mExerciseProgressionLive.removeSource(exerciseAggregate)
        mExerciseProgressionLive.addSource(exerciseAggregate) {
            mExerciseLogs.clear()
            if (it.isSuccessful() && it.data() is ExerciseAggregateWrap)
                getExerciseData(it.data() as ExerciseAggregateWrap?)
            else mExerciseProgressionLive.postValue(Event(listOf()))
        }
    }

    /**
     * For every exercise, each of the three kinds (reps with weight, duration, reps) drops entries
     * whose own max is zero. The remaining keys are sorted numerically, the earliest becomes
     * minimum and, if there are two or more, the latest becomes maximum. For example, weights
     * {"3": 0, "1": 60, "7": 80} drop "3" and give minimum "1" and maximum "7". One cell is added
     * per kind present, all sharing the same per-exercise map.
     */
    private fun getExerciseData(exerciseAggregate: ExerciseAggregateWrap?) {
        val exerciseList = exerciseAggregate?.map

        val list = mutableListOf<ProgressionExerciseCell>()
        exerciseList?.keys?.forEach { key ->
            exerciseList[key]?.let {
                val duration = it.duration
                val reps = it.reps
                val repsWithWeight = it.repsAndWeight
                // An exercise is skipped only when all three maps are null or empty.
                if (!((duration.isNullOrEmpty()) && (reps.isNullOrEmpty()) && (repsWithWeight.isNullOrEmpty()))) {
                    val exerciseName = it.name
                    val bookmark = it.bookmark
                    val hashMap = HashMap<String, ProgressionExerciseValueModel>()

                    repsWithWeight?.let {
                        val repsAndWeight = HashMap<String, ExerciseMax>()
                        it.forEach {
                            if (it.value.maxWeight != 0.0)
                                repsAndWeight[it.key] = it.value
                        }
                        if (repsAndWeight.isNotEmpty()) {
                            val sortedList = repsAndWeight.keys.sortedBy { it.toIntOrNull() }
                            // With a single key there is no maximum, so that kind shows one value
                            // with no comparison.
                            val hasExtraValues = sortedList.size > 1
                            val minimum = sortedList.first() to repsAndWeight[sortedList.first()]
                            val maximum = if(!hasExtraValues)null else sortedList.last() to repsAndWeight[sortedList.last()]
                            hashMap[ExerciseType.REPS_W_WEIGHT.value] = ProgressionExerciseValueModel(minimum, maximum)
                        }
                    }

                    duration?.let {
                        val durations = HashMap<String, ExerciseMax>()
                        it.forEach{
                            if (it.value.maxDuration != 0)
                                durations[it.key] = it.value
                        }
                        if (durations.isNotEmpty()) {
                            val sortedList = durations.keys.sortedBy { it.toIntOrNull() }
                            val hasExtraValues = sortedList.size > 1
                            val minimum = sortedList.first() to durations[sortedList.first()]
                            val maximum = if(!hasExtraValues)null else sortedList.last() to durations[sortedList.last()]
                            hashMap[ExerciseType.DURATION.value] = ProgressionExerciseValueModel(minimum, maximum)
                        }
                    }
                    reps?.let {
                        val reps = HashMap<String, ExerciseMax>()
                        it.forEach{
                            if (it.value.maxReps != 0)
                                reps[it.key] = it.value
                        }
                        if (reps.isNotEmpty()) {
                            val sortedList = reps.keys.sortedBy { it.toIntOrNull() }
                            val hasExtraValues = sortedList.size > 1
                            val minimum = sortedList.first() to reps[sortedList.first()]
                            val maximum = if(!hasExtraValues)null else sortedList.last() to reps[sortedList.last()]
                            hashMap[ExerciseType.REPS.value] = ProgressionExerciseValueModel(minimum, maximum)
                        }
                    }

                    // Cells for one exercise are added in the order reps with weight, duration,
                    // reps. Each gets its own type and bookmark flag, and a missing bookmark
                    // counts as false.
                    if (hashMap.isNotEmpty()) {
                        hashMap[ExerciseType.REPS_W_WEIGHT.value]?.let {
                            list.add(
                                ProgressionExerciseCell(
                                    ProgressionExerciseModel(
                                        key,
                                        exerciseName ?: "",
                                        ExerciseType.REPS_W_WEIGHT.value,
                                        hashMap,
                                        bookmark?.get(ExerciseType.REPS_W_WEIGHT.value) ?: false
                                    )
                                )
                            )
                        }
                        hashMap[ExerciseType.DURATION.value]?.let {
                            list.add(
                                ProgressionExerciseCell(
                                    ProgressionExerciseModel(
                                        key,
                                        exerciseName ?: "",
                                        ExerciseType.DURATION.value,
                                        hashMap,
                                        bookmark?.get(ExerciseType.DURATION.value) ?: false
                                    )
                                )
                            )
                        }
                        hashMap[ExerciseType.REPS.value]?.let {
                            list.add(
                                ProgressionExerciseCell(
                                    ProgressionExerciseModel(
                                        key,
                                        exerciseName ?: "",
                                        ExerciseType.REPS.value,
                                        hashMap,
                                        bookmark?.get(ExerciseType.REPS.value) ?: false
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
        // Sorted by name, lowercased with the default locale; sortBy is stable, so one exercise's
        // cells keep the type order above.
        list.sortBy { it.exercise.exName.lowercase(Locale.getDefault()) }
        mExerciseProgressionLive.postValue(Event(list))
    }

    /**
     * A successful measurement emission rebuilds the rows. A failed one posts an empty list and
     * re-evaluates the target flag.
     */
    private fun loadMeasurementAggregate() {
        val aggregateMeasurements = AggregateRepository.observeMeasurements()
        mMeasurementListLive.removeSource(aggregateMeasurements)
        mMeasurementListLive.addSource(aggregateMeasurements) {
            if(it.isSuccessful())
                getMeasurementData(it.data())
            else{
                mMeasurementListLive.postValue(Event(listOf()))
                checkMeasurementTargetValues()
            }
        }
    }

    /**
     * Collects every non-zero value per measurement key across check-ins. Then, for each
     * measurable in MeasurementUnitUtils order, it emits one model with the earliest and latest
     * values and a progress flag. Null or non-measurement input posts an empty list.
     */
    private fun getMeasurementData(measurementsAggregateWrap: BaseAggregateWrap?) {
        mMeasurementList.clear()
        mMeasurementCellList.clear()
        // The current user's data goes to updateSortedMap before getMeasurable is read; with no
        // current user this step is skipped.
        UserRepository.getCurrentUser()?.let {
            MeasurementUnitUtils.updateSortedMap(it.user)
        }

        val list = MeasurementUnitUtils.getMeasurable()
        checkMeasurementTargetValues()

        // Anything that is not a MeasurementAggregateWrap, null included, skips the block, so only
        // an empty cell list is posted.
        val measurementsAggregateWrap = measurementsAggregateWrap as? MeasurementAggregateWrap
        measurementsAggregateWrap?.let {
            val measurementAggregate = it.measurementAggregate
            val measurable = measurementAggregate.keys.sortedBy { it.toIntOrNull() }

            measurable.forEach { checkInId ->
                val checkInData = measurementAggregate[checkInId] as? HashMap<String, Any> ?: return@forEach
                checkInData.keys.forEach { key ->
                    val value = (measurementAggregate[checkInId] as? HashMap<String, Any>)?.get(key)
                    value?:return@forEach
                    if(value.toString().toDoubleOrNull() == 0.0) return@forEach

                    when {
                        mMeasurementList[key] == null -> {
                            mMeasurementList[key] = hashMapOf(checkInId to value)
                        }

                        else -> {
                            mMeasurementList[key]?.put(checkInId, value)
                        }
                    }
                }
            }

            // Every measurable yields exactly one model; one with no recorded value gets null
            // minimum, maximum and progress flag.
            list.forEach { measurable ->
                if (mMeasurementList[measurable.firestoreKey] != null) {

                    val map = mMeasurementList[measurable.firestoreKey] ?: HashMap()
                    val sortedList = map.keys.sortedBy { key -> key.toIntOrNull() }
                    val hasExtraValues = sortedList.size > 1
                    // Minimum and maximum are the values at the earliest and latest check-in ids,
                    // not the smallest and largest values: {"2": 80.0, "5": 76.0} gives minimum 80
                    // at "2" and maximum 76 at "5".
                    val minimum = ProgressionValueModel(
                        sortedList.first(),
                        map[sortedList.first()].toString().toDoubleOrNull() ?: 0.0
                    )
                    val maximum = if(!hasExtraValues)null else ProgressionValueModel(
                        sortedList.last(),
                        map[sortedList.last()].toString().toDoubleOrNull() ?: 0.0
                    )

                    // Null with a single value or with equal values. With a target at or above
                    // both values, progress is true when the latest is higher. With a target at or
                    // below both, progress is true when the latest is lower, and a target between
                    // them gives false. For example, target 75 with 80 then 76: min(75, min(80,
                    // 76)) is 75, so the result is 76 < 80, true. Target 78 matches neither bound,
                    // so the result is false. Without a target, the result is true when the latest
                    // is higher.
                    val isTrue = if(!hasExtraValues)null else if (measurable.target != null && measurable.target!=0.0) {
                        if (maximum == null) null
                        else when (measurable.target) {
                            max(measurable.target ?: 0.0, max(minimum.value, maximum.value)) ->
                                if (maximum.value != minimum.value) maximum.value > minimum.value else null
                            min(measurable.target ?: 0.0, min(minimum.value, maximum.value)) ->
                                if (maximum.value != minimum.value) maximum.value < minimum.value else null
                            else -> false
                        }
                    } else {
                        if (maximum?.value ?: 0.0 != minimum.value)
                            (maximum?.value ?: 0.0) > minimum.value
                        else null
                    }

                    mMeasurementCellList.add(
                        ProgressionMeasurementModel(
                            measurable.firestoreKey,
                            measurable.displayName ?: " - ",
                            minimum,
                            maximum,
                            isTrue,
                            measurable.target,
                            measurable.unitType.value
                        )
                    )
                } else{
                    mMeasurementCellList.add(
                        ProgressionMeasurementModel(
                            measurable.firestoreKey,
                            measurable.displayName ?: " - ",
                            null,
                            null,
                            null,
                            measurable.target,
                            measurable.unitType.value
                        )
                    )
                }
            }
        }
        // Posted even when no rows were built, so observers always get a list.
        mMeasurementListLive.postValue(Event(mMeasurementCellList.map { ProgressionMeasurementCell(it) }))
    }

    /**
     * A null target counts as 0.0, so true means no measurable has a target above zero.
     */
    private fun checkMeasurementTargetValues() {
        mMeasurementTargetLive.postValue(Event(MeasurementUnitUtils.getMeasurable().firstOrNull { it.target?:0.0 > 0.0 } == null))
    }

    /**
     * Resolves each newest reference to a check-in document and builds the header once as many
     * successful emissions have arrived as there are references. An empty reference list builds
     * the header at once from no check-ins.
     */
    private fun getCheckInLiveData(){
        val checkInIdList = mLatestCheckInDoc
        // Number of documents expected before the header is built
        val checkInCount = checkInIdList.size
        var index = 0
        mLatestCheckInList.clear()
        if (checkInIdList.size == 0) {
            createCheckInHeaderModel(mLatestCheckInList.map { it.checkIn } )
            return
        }
        checkInIdList.forEach {
            // References are either a DocumentReference, whose path is used, or taken to be the
            // path String itself.
            val remotePath = when (it) {
                is DocumentReference -> {
                    it.path
                }
                else -> {
                    it as String
                }
            }

            val checkInDocLiveData =
                CheckInRepository.getCheckInDocLiveData(remotePath)
            mCheckinCellLive.removeSource(checkInDocLiveData)
            dumpError("Observer ${mCheckinCellLive.hasActiveObservers()}")
            mCheckinCellLive.addSource(checkInDocLiveData) { checkInResource ->
                dumpError("checkInResource ${checkInResource.isSuccessful()}")
                if (checkInResource.isSuccessful()) {
                    // This counter is shared by every callback registered in this call. Once it
                    // reaches checkInCount, every later successful emission rebuilds the header
                    // from the current list.
                    index++
                    val checkinWrap = checkInResource.data() as CheckInWrap?
                    checkinWrap?.let {
                        // A re-emitted document replaces the stored copy with the same remote path
                        // instead of adding a duplicate.
                        val checkIn =
                            mLatestCheckInList.find { it.getRemotePath() == checkinWrap.getRemotePath() }
                        checkIn?.let {
                            mLatestCheckInList.remove(it)
                        }
                        mLatestCheckInList.add(checkinWrap)
                    }
                    if (index >= checkInCount) {
                        createCheckInHeaderModel(mLatestCheckInList.map { it.checkIn } )
                    }
                }
            }
        }
    }

    /**
     * Sorts check-ins by their date as an Int and asks CheckInUtils for a card built from the
     * latest one. The plan is passed only when check-ins are allowed and a plan is active. The
     * card's target tag gives the week number and display date.
     */
    private fun createCheckInHeaderModel(latestCheckIns: List<CheckIn>?) {
        val list = latestCheckIns?.sortedBy { it.date?.toIntOrNull() }
        val startDate = PlanRepository.getActivePlan()?.plan?.startDate
        val checkinLatest = CheckInUtils.getCheckInCard(
            app,
            if (CheckInUtils.isCheckInAllowed() && PlanRepository.getActivePlan() != null) PlanRepository.getActivePlan()?.plan else null,
            list?.lastOrNull(),
            checkInConfig = TrainerRepository.getTrainer()?.trainer?.checkInConfig
        )
        val checkinCell = checkinLatest?.let { checkInCard ->
            val weekNumber = CheckInUtils.getWeekNumber(startDate, checkInCard.targetTag)
            // When the card's target tag equals this fixed literal, today's date in yyyyMMdd is
            // used; otherwise the tag itself is read as the date.
            val date = when (checkInCard.targetTag) {
                "00000000" -> DateHelper.getCurrentDate("yyyyMMdd")
                else -> checkInCard.targetTag
            }
            val formattedDate = DateHelper.formatDate("yyyyMMdd", "dd MMM yyyy", date)
            CheckInHeaderModel(
                weekNumber,
                formattedDate,
                checkInCard,
                false
            )
        }
        // A null card posts a Resource holding an Exception in place of a model.
        checkinCell?.let {
            mCheckinCellLive.postValue(Resource(it))
        } ?: mCheckinCellLive.postValue(Resource(Exception()))
    }

    /**
     * Counts how many of firstCheckIn and lastCheckIn are set (0 to 2). With none, it builds the
     * comparison from whatever mFirstLastCheckIn already holds. Otherwise it resolves each
     * reference and builds the comparison when the number of successful emissions equals that
     * count.
     */
    private fun getCheckInForComparison() {
        var index = 0
        if (firstCheckIn != null) {
            index++
        }
        if (lastCheckIn != null) {
            index++
        }
        if (index == 0) {
            getCheckInComparisonData()
            return
        }

        // index is reset and reused as a counter that both callbacks share. The == test means the
        // comparison is built at the moment the last expected document arrives.
        val remoteLength = index
        index = 0
        firstCheckIn?.let {
            val remotePath = when (it) {
                is DocumentReference -> {
                    it.path
                }
                else -> {
                    it as String
                }
            }
            val firstCheckInLive = CheckInRepository.getCheckInDocLiveData(remotePath)
            mComparisonImageListLive.removeSource(firstCheckInLive)
            mComparisonImageListLive.addSource(firstCheckInLive) { firstResource ->
                if (firstResource.isSuccessful()) {
                    index++
                    val firstCheckIn = firstResource.data() as CheckInWrap?
                    firstCheckIn?.let { mFirstLastCheckIn[FIRST_CHECKIN] = it }
                    if (index == remoteLength) getCheckInComparisonData()
                }
            }
        }
        lastCheckIn?.let {
            val remotePath = when (it) {
                is DocumentReference -> {
                    it.path
                }
                else -> {
                    it as String
                }
            }
            val lastCheckInLive = CheckInRepository.getCheckInDocLiveData(remotePath)
            mComparisonImageListLive.removeSource(lastCheckInLive)
            mComparisonImageListLive.addSource(lastCheckInLive) { lastResource ->
                if (lastResource.isSuccessful()) {
                    index++
                    val lastCheckIn = lastResource.data() as CheckInWrap?
                    lastCheckIn?.let { mFirstLastCheckIn[LAST_CHECKIN] = it }
                    if (index == remoteLength) getCheckInComparisonData()
                }
            }
        }
    }

    /**
     * Fallback used without a plan or when the check-in aggregate failed. It queries one check-in
     * from the collection, stores it as the first comparison check-in and as the only header
     * reference, and builds the comparison. The header is built only when mPlanLive already holds
     * a plan.
     */
    private fun getCheckInCollectionData() {
        mLatestCheckInList.clear()
        val latestCheckInList =
            CheckInRepository.listLimitCheckin(1).also {
                mComparisonImageListLive.removeSource(it)
            }
        mComparisonImageListLive.addSource(latestCheckInList) { listResource ->
            mLatestCheckInDoc.clear()
            if (listResource.isSuccessful() && listResource.data() != null) {
                val latestCheckIns =
                    (listResource.data() as List<CheckInWrap>?)?.toMutableList() ?: mutableListOf()
                latestCheckIns.getOrNull(0)?.let {
                    mFirstLastCheckIn[FIRST_CHECKIN] = it
                    mLatestCheckInDoc.add(it.getRemotePath())
                }

            }
            getCheckInComparisonData()
            if (mPlanLive.value != null)
                getCheckInLiveData()

        }
    }

    /**
     * Turns mFirstLastCheckIn into comparison cells: one pair cell per photo slot when both
     * check-ins exist, otherwise one single cell per slot of the first check-in that has a photo.
     * An empty map or a result with no cells gives one empty-state cell.
     */
    private fun getCheckInComparisonData() {
        mComparisonImageList.clear()
        if (mFirstLastCheckIn.isNotEmpty()) {
            // Any non-empty map is expected to hold a FIRST entry, because every path that fills
            // the map sets FIRST.
            val firstCheckIn = mFirstLastCheckIn[FIRST_CHECKIN]?.checkIn!!
            val lastCheckIn = mFirstLastCheckIn[LAST_CHECKIN]?.checkIn

            val startDate = PlanRepository.getActivePlan()?.plan?.startDate
            val bullet = app.getString(R.string.bullet)
            val firstDate = DateHelper.formatDate("yyyyMMdd", "dd", firstCheckIn.date)
            val firstYear = DateHelper.formatDate("yyyyMMdd", "MMM yyyy", firstCheckIn.date)
            val spannableString = SpannableString("$firstDate\n$firstYear")
            val regularFont = ResourcesCompat.getFont(app, R.font.montserratsemibold)
            val boldFont = ResourcesCompat.getFont(app, R.font.montserratbold)
            boldFont?.let {
                spannableString.setSpan(
                    CustomTypefaceSpan("", it),
                    0,
                    firstDate?.length ?: 0,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            regularFont?.let {
                spannableString.setSpan(
                    CustomTypefaceSpan("", it),
                    firstDate?.length ?: 0,
                    spannableString.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            spannableString.setSpan(
                RelativeSizeSpan(2.2f),
                0,
                firstDate?.length ?: 0,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            // Photo slots 0 to 2 are read below; the paired loop indexes both lists directly,
            // while the single loop uses getOrNull.
            val firstImages =
                CheckInUtils.getPhotos(firstCheckIn.date, firstCheckIn.photos).toMutableList()
            lastCheckIn?.let {
                val secondDate =
                    DateHelper.formatDate("yyyyMMdd", "dd MMM", lastCheckIn.date)
                val lastWeekNumber =
                    CheckInUtils.getWeekNumber(startDate, lastCheckIn.tag)
                val lastImages =
                    CheckInUtils.getPhotos(lastCheckIn.date, lastCheckIn.photos).toMutableList()
                // A pair cell is added when at least one of the two check-ins has photo data in
                // that slot.
                for (i in 0 until 3) {
                    if (firstImages[i].photoData == null && lastImages[i].photoData == null) continue
                    mComparisonImageList.add(
                        HomeProgressionImageCell(
                            ProgressionComparisonImageModel(
                                firstImages[i],
                                lastImages[i],
                                firstCheckIn.date ?: "",
                                lastCheckIn.date ?: ""
                            )
                        )
                    )
                }
            } ?: kotlin.run {
                for (i in 0 until 3) {
                    if (firstImages.getOrNull(i)?.photoData == null) continue
                    mComparisonImageList.add(
                        HomeProgressionSingleImageCell(
                            ProgressionComparisonSingleImageModel(
                                firstImages[i],
                                firstCheckIn.date ?: ""
                            )
                        )
                    )
                }
            }
        } else {
            mComparisonImageList.add(HomeProgressionEmptyImageCell())
        }
        // Guarantees at least one cell, for example when neither check-in has photo data in any
        // slot.
        if (mComparisonImageList.isEmpty()) mComparisonImageList.add(HomeProgressionEmptyImageCell())
        mComparisonImageListLive.postValue(Event(mComparisonImageList))
    }

    /**
     * Checked in order: the trainer's progression config, then the app config, then 5. When the
     * trainer key is missing, get returns null, toString gives "null" and toIntOrNull gives null,
     * so the next source is used.
     */
    fun getExerciseCardLimit() =
        TrainerRepository.getTrainer()?.trainer?.appConfig?.progression
            ?.get("exercise_card_limit").toString().toIntOrNull() ?: ConfigRepository.getAppConfig()
            ?.progressInfo?.exerciseCardLimit ?: 5

    /**
     * Returns "before" and "after" models only when both a first and a last check-in are resolved;
     * otherwise null. A missing week number becomes "Week  - ", and a missing second date becomes
     * " - ".
     */
    fun getComparisonDataForShare(): HashMap<String, ComparePhotosModel>? {
        val firstCheckIn = mFirstLastCheckIn[FIRST_CHECKIN]?.checkIn
        val lastCheckIn = mFirstLastCheckIn[LAST_CHECKIN]?.checkIn
        if (firstCheckIn != null && lastCheckIn != null) {
            val startDate = PlanRepository.getActivePlan()?.plan?.startDate

            val firstDate =
                DateHelper.formatDate(
                    "yyyyMMdd",
                    "dd MMM yyyy",
                    firstCheckIn.date
                )
            val firstCheckInWeekNo = CheckInUtils.getWeekNumber(startDate, firstCheckIn.tag)
                ?: "Week " + " - "

            val secondDate =
                DateHelper.formatDate("yyyyMMdd", "dd MMM yyyy", lastCheckIn.date) ?: " - "
            val secondCheckInWeekNo = CheckInUtils.getWeekNumber(startDate, lastCheckIn.tag)
                ?: "Week " + " - "

            val returningHashMap = HashMap<String, ComparePhotosModel>()

            returningHashMap["before"] =
                parsePhotosList(
                    firstCheckIn,
                    firstCheckInWeekNo,
                    firstDate
                )
            returningHashMap["after"] =
                parsePhotosList(
                    lastCheckIn,
                    secondCheckInWeekNo,
                    secondDate
                )

            return returningHashMap
        }
        return null
    }

    /**
     * Pairs a check-in's photos and measurements with its uppercased week label and formatted date
     * for sharing.
     */
    private fun parsePhotosList(
        checkIn: CheckIn,
        weekNo: String?,
        date: String?
    ): ComparePhotosModel {
        val firstPhotos =
            CheckInUtils.getPhotos(checkIn.date, checkIn.photos).toMutableList()
        val firstMeasurements = getMeasurementHashMap(checkIn)

        return ComparePhotosModel(
            weekNo?.uppercase(Locale.getDefault()).toString(),
            date,
            firstPhotos,
            firstMeasurements
        )
    }

    /**
     * Maps each measurable from the check-in's measurements by firestoreKey; with repeated keys
     * the later one wins.
     */
    private fun getMeasurementHashMap(checkIn: CheckIn): HashMap<String, MeasurementModel> {
        val measurement = HashMap<String, MeasurementModel>()
        val measurementList = MeasurementUnitUtils.getMeasurablesFromObject(checkIn.measurements)
        for (i in 0 until measurementList.size) {
            measurement[measurementList[i].firestoreKey] = measurementList[i]
        }
        return measurement
    }

    /**
     * Only an exact "Male" or "Female" from the profile is kept. Any other value, including a
     * missing profile, uses the trainer's default gender, and "" when that is absent too.
     */
    fun getGender() : String {
        val gender = UserRepository.getCurrentUser()?.user?.profile?.gender ?: ""
        val defaultGender =
            when (gender) {
                "Male" -> gender
                "Female" -> gender
                else -> {
                    TrainerRepository.getTrainer()?.trainer?.features?.defaultGender
                        ?: ""
                }
            }
        return defaultGender
    }
}
