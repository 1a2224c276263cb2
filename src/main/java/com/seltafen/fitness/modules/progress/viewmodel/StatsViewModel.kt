/*
 * Turns the repository's per-day target and aggregate streams into four summary cells (workout,
 * nutrition, water, activity) for a date window bounded by mStartDate and mEndDate. readTargetData
 * connects each target LiveData to its cell's MediatorLiveData. Every successful target reattaches
 * the matching aggregate LiveData, and each aggregate emission runs a compute method with the
 * latest target. Each compute method keeps only the target days whose key index falls in
 * getDayIndices, sums goals and the completed values dated inside the window, averages them, and
 * posts the result wrapped in an Event. The caller must set mStartDate, mEndDate and mDuration
 * before data arrives, because the filters and divisions read them on every recomputation.
 */
package com.seltafen.fitness.modules.progress.viewmodel

import android.app.Application
import androidx.lifecycle.MediatorLiveData
import com.seltafen.fitness.modules.progress.cell.StatsActivityCell
import com.seltafen.fitness.modules.progress.cell.StatsActivityModel
import com.seltafen.fitness.modules.progress.cell.StatsNutritionCell
import com.seltafen.fitness.modules.progress.cell.StatsWaterCell
import com.seltafen.fitness.modules.progress.cell.StatsWorkoutCell
import com.seltafen.fitness.modules.progress.cell.isValid
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.data.ActivityViewType
import com.seltafen.fitness.ui.data.HomeViewType
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.repository.components.ActivityAggregateWrap
import com.seltafen.repository.components.ActivityTargetWrap
import com.seltafen.repository.components.NutritionAggregateWrap
import com.seltafen.repository.components.NutritionTargetWrap
import com.seltafen.repository.components.WaterAggregateWrap
import com.seltafen.repository.components.WaterTargetWrap
import com.seltafen.repository.components.WorkoutAggregateWrap
import com.seltafen.repository.components.WorkoutTargetWrap
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.core.PlanRepository
import kotlin.math.roundToInt

/**
 * The window settings are plain mutable fields that the compute methods read at run time, so a
 * change takes effect only on the next emission or the next readTargetData call.
 */
class StatsViewModel(val app: Application) : BaseScopeViewModel(app) {

    /**
     * Divisor applied to every completed sum; for example, 7 turns 14000 steps into 2000.
     */
    var mDuration = 0.0
    var mPageTitle: String? = null
    /**
     * Window bounds as yyyyMMdd strings. They select which aggregate entries count as completed
     * and, through getDayIndices, which target days count as goals.
     */
    var mStartDate: String? = null
    var mEndDate: String? = null
    val mWeekDocIds = mutableListOf<String>()
    var mStatsTabModel: StatsTabModel? = null

    /**
     * These streams receive values only from the sources that readTargetData attaches. Values are
     * set with postValue, so observers receive them later on the main thread.
     */
    val mWorkoutCell = MediatorLiveData<Event<StatsWorkoutCell>>()
    val mNutritionCell = MediatorLiveData<Event<StatsNutritionCell>>()
    val mWaterCell = MediatorLiveData<Event<StatsWaterCell>>()
    val mActivityCell = MediatorLiveData<Event<StatsActivityCell>>()

    /**
     * Read once when the view model is created, so getStatsCells follows the ordering as it was at
     * that time.
     */
    private val layoutOrderingList = ViewUtils.getHomeViewsOrderingList()
    /**
     * Kept as fields because removeSource detaches only the exact instance that addSource
     * received; fetching a new LiveData on each call would leave the old sources attached.
     */
    val workoutTargetLiveData = AggregateRepository.observeWorkoutTargets()
    val nutritionTargetLiveData = AggregateRepository.observeNutritionTargets()
    val waterTargetLiveData = AggregateRepository.observeWaterTargets()
    val activityTargetLiveData = AggregateRepository.observeActivityTargets()

    /**
     * Each aggregate stream is attached only after its target has loaded, because the compute
     * methods need both.
     */
    val workoutLiveData = AggregateRepository.observeWorkout()
    val nutritionLiveData = AggregateRepository.observeNutrition()
    val waterLiveData = AggregateRepository.observeWater()
    val activityLiveData = AggregateRepository.observeActivity()

    /**
     * Can be called again: each target source is removed first, because MediatorLiveData.addSource
     * throws IllegalArgumentException when the same source is added with a different observer, and
     * each call creates new lambdas.
     */
    fun readTargetData() {
        mWorkoutCell.removeSource(workoutTargetLiveData)
        mNutritionCell.removeSource(nutritionTargetLiveData)
        mWaterCell.removeSource(waterTargetLiveData)
        mActivityCell.removeSource(activityTargetLiveData)

        // The inner aggregate source is swapped on every successful target so that its callback
        // captures the newest target. While the mediator is active, re-adding it delivers the
        // aggregate's current value again, which recomputes with the new target. A failed or null
        // target leaves any earlier aggregate source in place, still bound to its older target.
        mWorkoutCell.addSource(workoutTargetLiveData) { resource ->
            if (resource.isSuccessful) {
                resource.data()?.let { target ->
                    mWorkoutCell.removeSource(workoutLiveData)
                    mWorkoutCell.addSource(workoutLiveData) { data ->
                        if (data.isSuccessful) {
                            val aggregate = data.data()
                            // The casts throw ClassCastException if the resources carry other
                            // types. A null aggregate skips the update, and the cell keeps its
                            // last value.
                            if (aggregate != null) computeWorkoutData(aggregate as WorkoutAggregateWrap, target as WorkoutTargetWrap)
                        }
                    }
                }
            }
        }

        mNutritionCell.addSource(nutritionTargetLiveData) { resource ->
            if (resource.isSuccessful) {
                resource.data()?.let { target ->
                    mNutritionCell.removeSource(nutritionLiveData)
                    mNutritionCell.addSource(nutritionLiveData) { data ->
                        if (data.isSuccessful) {
                            val aggregate = data.data()
                            if (aggregate != null) computeNutritionData(aggregate as NutritionAggregateWrap, target as NutritionTargetWrap)
                        }
                    }
                }
            }
        }

        mWaterCell.addSource(waterTargetLiveData) { resource ->
            if (resource.isSuccessful) {
                resource.data()?.let { target ->
                    mWaterCell.removeSource(waterLiveData)
                    mWaterCell.addSource(waterLiveData) { data ->
                        if (data.isSuccessful) {
                            val aggregate = data.data()
                            if (aggregate != null) computeWaterData(aggregate as WaterAggregateWrap, target as WaterTargetWrap)
                        }
                    }
                }
            }
        }

        mActivityCell.addSource(activityTargetLiveData) { resource ->
            if (resource.isSuccessful) {
                resource.data()?.let { target ->
                    mActivityCell.removeSource(activityLiveData)
                    mActivityCell.addSource(activityLiveData) { data ->
                        if (data.isSuccessful) {
                            val aggregate = data.data()
                            if (aggregate != null) computeActivityData(aggregate as ActivityAggregateWrap, target as ActivityTargetWrap)
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the other cells, the workout goals are totals across the filtered target days rather
     * than per-day averages. Completed calories and duration are averaged over mDuration.
     */
    fun computeWorkoutData(wrap: WorkoutAggregateWrap, target: WorkoutTargetWrap) {
        val workoutStatsData = StatsWorkoutCell()
        val dayIndices = getDayIndices()
        // Keeps target entries whose key has a second underscore-separated part that parses to an
        // Int inside the day range. A key like "d_3" is kept for range 1..7, keys without such a
        // part are dropped, and a null range drops every entry, leaving the goals at zero.
        val workoutTargetMap = target.map.filterKeys { day ->
            day.split("_").getOrNull(1)?.toIntOrNull()?.let { dayIndices?.contains(it) } == true
        }
        // workoutGoal counts the entries in each day's data list; lists of 2, 0 and 1 give 3, and
        // a null list adds 0.
        workoutTargetMap.values.forEach { value ->
            workoutStatsData.workoutGoal = workoutStatsData.workoutGoal.plus(value.data?.size ?: 0)
        }
        workoutTargetMap.values.forEach { value ->
            workoutStatsData.durationGoal =
                workoutStatsData.durationGoal.plus(value.data?.sumOf { it.duration ?: 0 } ?: 0)
        }
        val aggregateMap = wrap.map

        // Each progress entry is dated by startTime, or by endTime when startTime is null. Entries
        // with neither are skipped, and only completed entries inside the window add to the sums.
        aggregateMap.keys.forEach { heartkey ->
            aggregateMap[heartkey]?.let { workoutProgress ->
                val date = (workoutProgress.startTime ?: workoutProgress.endTime)?.toDate()
                if (date != null) {
                    // The date is formatted as yyyyMMdd so that it compares with the window
                    // strings in the same pattern.
                    if (DateHelper.isDateBetween(
                            DateHelper.parseDate(date, "yyyyMMdd"), mStartDate, mEndDate, "yyyyMMdd"
                        )
                    ) {
                        if (workoutProgress.is_complete == true) {
                            workoutStatsData.completedWorkout += 1
                            workoutStatsData.completedCalories += workoutProgress.cals ?: 0
                            workoutStatsData.completedDuration += workoutProgress.duration ?: 0
                        }
                    }
                }
            }
        }
        // toLong truncates: 900 calories over an mDuration of 7 gives 128.57, stored as 128.
        workoutStatsData.completedCalories = (workoutStatsData.completedCalories / mDuration).toLong()
        // A positive average below one is shown as 1 rather than truncated to 0, so any completed
        // duration stays visible. For example, 5 over 7 gives 0.71 and becomes 1, while 20 over 7
        // gives 2.86 and becomes 2.
        workoutStatsData.completedDuration =  if (workoutStatsData.completedDuration / mDuration > 0 && workoutStatsData.completedDuration / mDuration < 1) 1 else (workoutStatsData.completedDuration / mDuration).toLong()
        mWorkoutCell.postValue(Event(workoutStatsData))
    }

    /**
     * Completed intake is averaged over mDuration and goals over goalEntries. Every result is
     * rounded to a whole number and stored back as a Double.
     */
    private fun computeNutritionData(
        nutritionAggregateWrap: NutritionAggregateWrap,
        target: NutritionTargetWrap
    ) {
        val nutritionStatsData = StatsNutritionCell()
        val dayIndices = getDayIndices()
        val nutritionTargetMap = target.map.filterKeys { day ->
            day.split("_").getOrNull(1)?.toIntOrNull()?.let { dayIndices?.contains(it) } == true
        }
        // goalEntries counts the days with any non-zero goal; days without one add nothing to the
        // sums. Example: calorie goals 2000, 2000 and 2500 with zero fat on the last day give
        // 6500 / 3, about 2167.
        nutritionTargetMap.values.forEach { value ->
            if (value.calories != 0.0 || value.fat != 0.0 || value.carbs != 0.0 || value.protein != 0.0) {
                nutritionStatsData.goalEntries = nutritionStatsData.goalEntries.plus(1)
            }
            nutritionStatsData.caloriesGoal = nutritionStatsData.caloriesGoal.plus(value.calories)
            nutritionStatsData.carbsGoal = nutritionStatsData.carbsGoal.plus(value.carbs)
            nutritionStatsData.fatGoal = nutritionStatsData.fatGoal.plus(value.fat)
            nutritionStatsData.proteinGoal = nutritionStatsData.proteinGoal.plus(value.protein)
        }
        val aggregateMap = nutritionAggregateWrap.map
        aggregateMap.keys.forEach {
            // Here the aggregate keys are themselves yyyyMMdd dates, so they go straight into the
            // window check; missing fields count as 0.0.
            if (DateHelper.isDateBetween(it, mStartDate, mEndDate, "yyyyMMdd")) {
                nutritionStatsData.completedCalories =
                    nutritionStatsData.completedCalories.plus(aggregateMap[it]?.calories ?: 0.0)
                nutritionStatsData.completedProtein =
                    nutritionStatsData.completedProtein.plus(aggregateMap[it]?.protein ?: 0.0)
                nutritionStatsData.completedFat =
                    nutritionStatsData.completedFat.plus(aggregateMap[it]?.fat ?: 0.0)
                nutritionStatsData.completedCarbs =
                    nutritionStatsData.completedCarbs.plus(aggregateMap[it]?.carbs ?: 0.0)
            }
        }
        // roundToInt rounds half up: 12950 calories over 7 days gives exactly 1850.0, while 13000
        // gives 1857.14 and becomes 1857.0.
        nutritionStatsData.completedCalories =
            (nutritionStatsData.completedCalories / mDuration).roundToInt().toDouble()
        nutritionStatsData.completedProtein =
            (nutritionStatsData.completedProtein / mDuration).roundToInt().toDouble()
        nutritionStatsData.completedCarbs =
            (nutritionStatsData.completedCarbs / mDuration).roundToInt().toDouble()
        nutritionStatsData.completedFat =
            (nutritionStatsData.completedFat / mDuration).roundToInt().toDouble()


        // A floor of 1 avoids dividing by zero when no day in the window has a goal; the sums are
        // then zero.
        val entries = if (nutritionStatsData.goalEntries > 0) nutritionStatsData.goalEntries else 1
        nutritionStatsData.caloriesGoal =
            (nutritionStatsData.caloriesGoal / entries).roundToInt().toDouble()
        nutritionStatsData.proteinGoal =
            (nutritionStatsData.proteinGoal / entries).roundToInt().toDouble()
        nutritionStatsData.carbsGoal =
            (nutritionStatsData.carbsGoal / entries).roundToInt().toDouble()
        nutritionStatsData.fatGoal =
            (nutritionStatsData.fatGoal / entries).roundToInt().toDouble()
        mNutritionCell.postValue(Event(nutritionStatsData))
    }

    /**
     * Works in Int throughout, so both averages truncate instead of rounding.
     */
    private fun computeWaterData(waterAggregate: WaterAggregateWrap, target: WaterTargetWrap) {
        val waterStatsData = StatsWaterCell()
        var totalWaterGoal = 0
        val dayIndices = getDayIndices()
        val waterTargetMap = target.waterAggregate.filterKeys { day ->
            day.split("_").getOrNull(1)?.toIntOrNull()?.let { dayIndices?.contains(it) } == true
        }

        // A day counts toward goalEntries only if its total is non-zero, but every filtered day's
        // total is added to the sum.
        waterTargetMap.values.forEach { value ->
            if (value.total != 0) {
                waterStatsData.goalEntries = waterStatsData.goalEntries.plus(1)
            }
            totalWaterGoal = totalWaterGoal.plus(value.total)
        }

        val aggregateMap = waterAggregate.waterAggregate
        aggregateMap.keys.forEach {
            if (DateHelper.isDateBetween(it, mStartDate, mEndDate, "yyyyMMdd")) {
                // Each day's total is converted to Int before it is added; a missing entry adds 0.
                waterStatsData.completedWater =
                    waterStatsData.completedWater.plus(aggregateMap[it]?.total?.toInt() ?: 0)
            }
        }

        val entries = if (waterStatsData.goalEntries > 0) waterStatsData.goalEntries else 1
        // Integer division: goals of 2000, 2000 and 2500 give 6500 / 3 = 2166.
        totalWaterGoal /= entries
        waterStatsData.waterGoal = totalWaterGoal
        // The Int sum is promoted to Double for the division and truncated back; 10000 over 7
        // gives 1428.
        waterStatsData.completedWater = (waterStatsData.completedWater / mDuration).toInt()
        mWaterCell.postValue(Event(waterStatsData))
    }

    /**
     * Builds one model per metric, each with its own goalEntries, so a day with a steps target but
     * no flights target counts only for steps.
     */
    fun computeActivityData(
        wrap: ActivityAggregateWrap,
        target: ActivityTargetWrap
    ) {
        val activityStatsData = StatsActivityCell(mutableListOf())
        val dayIndices = getDayIndices()
        val activityTargetMap = target.map.filterKeys { day ->
            day.split("_").getOrNull(1)?.toIntOrNull()?.let { dayIndices?.contains(it) } == true
        }

        val stepModel = StatsActivityModel(ActivityViewType.STEPS)
        activityTargetMap.values.forEach { value ->
            if (value.steps != 0) {
                stepModel.goalEntries = stepModel.goalEntries.plus(1)
            }
            stepModel.total += value.steps
        }
        val flightModel = StatsActivityModel(ActivityViewType.FLIGHTS_CLIMBED)
        activityTargetMap.values.forEach { value ->
            if (value.flights != 0) {
                flightModel.goalEntries = flightModel.goalEntries.plus(1)
            }
            flightModel.total += value.flights
        }

        val mmModel = StatsActivityModel(ActivityViewType.MOVE_MINUTES)
        activityTargetMap.values.forEach { value ->
            if (value.move_min != 0) {
                mmModel.goalEntries = mmModel.goalEntries.plus(1)
            }
            mmModel.total += value.move_min
        }

        val disModel = StatsActivityModel(ActivityViewType.DISTANCE_TRAVELLED)
        activityTargetMap.values.forEach { value ->
            if (value.distance != 0.0) {
                disModel.goalEntries = disModel.goalEntries.plus(1)
            }
            disModel.total += value.distance
        }

        val energyModel = StatsActivityModel(ActivityViewType.ENERGY_BURNED)
        activityTargetMap.values.forEach { value ->
            if (value.energy != 0) {
                energyModel.goalEntries = energyModel.goalEntries.plus(1)
            }
            energyModel.total += value.energy
        }
        // Completed values come from the aggregate entries whose yyyyMMdd key lies in the window;
        // a missing field adds zero to its metric.
        val aggregateMap = wrap.map
        aggregateMap.keys.forEach {
            if (DateHelper.isDateBetween(it, mStartDate, mEndDate, "yyyyMMdd")) {
                stepModel.completed += (aggregateMap[it]?.steps ?: 0)
                flightModel.completed += (aggregateMap[it]?.flights ?: 0)
                mmModel.completed += (aggregateMap[it]?.move_minutes ?: 0)
                disModel.completed += (aggregateMap[it]?.distance_travelled ?: 0.0)
                energyModel.completed += (aggregateMap[it]?.energy ?: 0)
            }
        }
        // Completed values become averages over mDuration, and goals become averages over each
        // metric's own goal days. A zero count divides by 1, which leaves the zero sum unchanged.
        stepModel.completed /= mDuration
        flightModel.completed /= mDuration
        mmModel.completed /= mDuration
        disModel.completed /= mDuration
        energyModel.completed /= mDuration
        stepModel.total /= if (stepModel.goalEntries == 0) 1 else stepModel.goalEntries
        flightModel.total /= if (flightModel.goalEntries == 0) 1 else flightModel.goalEntries
        mmModel.total /= if (mmModel.goalEntries == 0) 1 else mmModel.goalEntries
        disModel.total /= if (disModel.goalEntries == 0) 1 else disModel.goalEntries
        energyModel.total /= if (energyModel.goalEntries == 0) 1 else energyModel.goalEntries
        // Models are added in a fixed order: steps, energy, distance, then one more. Only the
        // models that pass isValid are added.
        if (isValid(stepModel)) activityStatsData.activityModels.add(stepModel)
        if (isValid(energyModel)) activityStatsData.activityModels.add(energyModel)
        if (isValid(disModel)) activityStatsData.activityModels.add(disModel)
        // Move minutes take the place of flights climbed when GoogleFitApi.checkGoogleFitStatus
        // returns true for the app, so the list never holds both.
        if (GoogleFitApi.checkGoogleFitStatus(app)) {
            if (isValid(mmModel)) activityStatsData.activityModels.add(mmModel)
        }else{
            if (isValid(flightModel)) activityStatsData.activityModels.add(flightModel)
        }
        mActivityCell.postValue(Event(activityStatsData))
    }

    /**
     * Creates an ordered list of empty stats cells.
     *
     * The order follows `ViewUtils.homeViewsOrderingList`.
     */
    fun getStatsCells(): List<Cell> {
        val cells = mutableListOf<Cell>()
        // Types other than the four stats types add nothing, so the list can be shorter than the
        // ordering list.
        layoutOrderingList.forEach {
            when (it) {
                HomeViewType.WORKOUT -> cells.add(StatsWorkoutCell())
                HomeViewType.NUTRITION -> cells.add(StatsNutritionCell())
                HomeViewType.WATER -> cells.add(StatsWaterCell())
                HomeViewType.ACTIVITY -> cells.add(StatsActivityCell(mutableListOf()))
                else -> {}
            }
        }
        return cells
    }

    /**
     * Maps the window onto the active plan's day numbering as the day difference plus one. A
     * window that starts on the plan's start day therefore begins at 1 when the difference there
     * is zero, and an end difference of 6 gives an upper bound of 7, with both ends inclusive.
     * Returns null when there is no active plan or start date, which makes every compute method
     * drop all targets.
     */
    private fun getDayIndices(): IntRange? {
        val plan = PlanRepository.getActivePlanWrap()?.plan
        plan?.startDate?.let {
            val startDayDiff = DateHelper.getDaysDifference(mStartDate, it, "yyyyMMdd")
            val endDayDiff = DateHelper.getDaysDifference(mEndDate, it, "yyyyMMdd")
            return IntRange(startDayDiff.plus(1), endDayDiff.plus(1))
        }
        return null
    }
}
