/*
 * Turns one selected progress cell (workout, nutrition, water or activity) into the data for its
 * detail screen: a tab list, a header with a daily figure and compliance, a per-day log and graph
 * entries with a goal line. setValues stores the page title, cell and yyyyMMdd range, counts the
 * days and calls loadData, which picks the cell's branch, posts tabs on the first load, builds the
 * header and attaches a repository LiveData to that branch's MediatorLiveData. Each successful
 * repository value runs a compute method that walks the range day by day, sums the chosen metric
 * and posts the log and graph. mSelectedCell, mStartDate and mDuration are read by every later
 * step, so setValues must run before changeLogType.
 */
package com.seltafen.fitness.modules.progress.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.modules.progress.ProgressUtils
import com.seltafen.fitness.modules.progress.cell.StatsActivityCell
import com.seltafen.fitness.modules.progress.cell.StatsActivityModel
import com.seltafen.fitness.modules.progress.cell.StatsNutritionCell
import com.seltafen.fitness.modules.progress.cell.StatsWaterCell
import com.seltafen.fitness.modules.progress.cell.StatsWorkoutCell
import com.seltafen.fitness.modules.progress.cell.isValid
import com.seltafen.fitness.modules.progress.model.GraphEntryModel
import com.seltafen.fitness.modules.progress.model.GraphHeaderModel
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.extension.CalendarExtension
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.extension.stringifyToThousands
import com.seltafen.fitness.support.extension.toDecimalOrIntString
import com.seltafen.fitness.support.extension.toDoubleOrInt
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.NumberFormatter
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.data.ActivityViewType
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.repository.components.ActivityAggregateWrap
import com.seltafen.repository.components.NutritionAggregateWrap
import com.seltafen.repository.components.WaterAggregateWrap
import com.seltafen.repository.components.WorkoutAggregateWrap
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.fitbit.FitBitApiManager
import java.math.RoundingMode
import java.util.Calendar
import kotlin.math.roundToInt

/**
 * Holds the selected cell and date range as mutable state and publishes results through LiveData
 * fields that the screen observes.
 */
class StatsDetailViewModel(val app: Application) : BaseScopeViewModel(app) {

    /**
     * Drives every branch below: its runtime type picks the metrics, and its goal fields feed the
     * headers and the graph goal line.
     */
    var mSelectedCell: Cell? = null
    /**
     * Kept in yyyyMMdd form; each compute loop parses it again for every day it visits.
     */
    var mStartDate: String? = null
    var mEndDate: String? = null
    /**
     * Number of days the compute loops cover, including both ends of the range.
     */
    var mDuration: Double = 0.0
    var mLogType: Int? = null
    var mPageTitle: String? = null

    /**
     * None of these four mediators has a value set in this class; each only hosts a repository
     * source, so the compute methods run only while the UI has an active observer on the matching
     * mediator.
     */
    val mWorkoutCell: MediatorLiveData<Event<Boolean>> = MediatorLiveData()
    val mNutritionCell: MediatorLiveData<Event<Boolean>> = MediatorLiveData()
    val mWaterCell: MediatorLiveData<Event<Boolean>> = MediatorLiveData()
    val mActivityCell: MediatorLiveData<Event<Boolean>> = MediatorLiveData()

    /**
     * Each pair is a date formatted as dd MMM yyyy and that day's value with its unit, newest day
     * first.
     */
    val mLogList: MutableLiveData<Event<List<Pair<String, String>>>> = MutableLiveData()
    /**
     * First: one graph entry per day of the range, newest first. Second: the goal for the current
     * type, 0 when none applies.
     */
    val mGraphModel: MutableLiveData<Event<Pair<List<GraphEntryModel>, Int>>> =
        MutableLiveData()
    /**
     * Numeric log-type ids, the same ones used by loadData and the when blocks below.
     */
    val mTabList: MutableLiveData<Event<List<Int>>> = MutableLiveData()
    val mGraphHeader: MutableLiveData<Event<GraphHeaderModel>> = MutableLiveData()

    /**
     * The repository's observables are cast to the concrete resource types that the compute
     * methods read.
     */
    val workoutLiveData: LiveData<Resource<WorkoutAggregateWrap>> = AggregateRepository.observeWorkout() as LiveData<Resource<WorkoutAggregateWrap>>
    val nutritionLiveData: LiveData<Resource<NutritionAggregateWrap>> = AggregateRepository.observeNutrition() as LiveData<Resource<NutritionAggregateWrap>>
    val waterLiveData: LiveData<Resource<WaterAggregateWrap>> = AggregateRepository.observeWater() as LiveData<Resource<WaterAggregateWrap>>
    val activityLiveData: LiveData<Resource<ActivityAggregateWrap>> = AggregateRepository.observeActivity() as LiveData<Resource<ActivityAggregateWrap>>

    /**
     * Entry point for the screen; always performs an initial load, so tabs are posted again on
     * each call.
     */
    fun setValues(pageTitle: String, cell: Cell, startDate: String, endDate: String) {
        mPageTitle = pageTitle
        mSelectedCell = cell
        mStartDate = startDate
        mEndDate = endDate
        // Adds one to the day difference so the loops, which run while day <= mDuration, include
        // both the start day and the end day.
        mDuration =
            (DateHelper.getDaysDifference(endDate, startDate, "yyyyMMdd") + 1).toDouble()
        loadData(isInitial = true)
    }

    /**
     * Switches the metric within the current cell; tabs are not posted again because isInitial
     * stays false.
     */
    fun changeLogType(type: Int) {
        mLogType = type
        loadData(mLogType)
    }

    // Log types: 1-3 workout (sessions, duration, calories), 4-7 nutrition (calories, protein,
    // fat, carbs), 8 water, 9-13 activity (steps, flights, move minutes, distance, energy)
    private fun loadData(type: Int? = null, isInitial: Boolean = false) {
        // Clears the old log at once so rows from the previous type do not stay on screen.
        // postValue keeps only the latest pending value, so if a computed list is posted before
        // the main thread dispatches, observers may only see that list.
        mLogList.postValue(Event(arrayListOf()))
        // If the cell matches none of these four types, the cleared log is the only thing posted.
        if (mSelectedCell is StatsWorkoutCell) {
            if (isInitial) {
                postTabs(
                    listOf(
                        1,
                        2,
                        3
                    )
                )
            }
            // With no type given, each branch falls back to its first metric: 1, 4, 8 or 9.
            loadGraphHeaderData(type ?: 1)
            loadWorkoutData(type ?: 1)
        } else if (mSelectedCell is StatsNutritionCell) {
            if (isInitial) {
                postTabs(
                    listOf(
                        4,
                        5,
                        6,
                        7
                    )
                )
            }
            loadGraphHeaderData(type ?: 4)
            loadNutritionData(type ?: 4)
        } else if (mSelectedCell is StatsWaterCell) {
            if (isInitial) {
                postTabs(listOf(8))
            }
            loadGraphHeaderData(type ?: 8)
            loadWaterData(type ?: 8)
        } else if (mSelectedCell is StatsActivityCell) {
            // This flag only decides which id the flights-or-move-minutes tab gets.
            val isGoogleFitAuthorized = GoogleFitApi.checkGoogleFitStatus(app)
            FitBitApiManager.isAuthorized()
            // Move minutes with Google Fit, flights climbed otherwise
            val flightsOrMoveMinutesTab = if (isGoogleFitAuthorized) {
                11
            } else {
                10
            }
            // Safe to cast because the branch was entered on an is check.
            val activityCell = (mSelectedCell as StatsActivityCell)
            // Activity tabs are built only from models that pass isValid, so the tab list depends
            // on the data the cell holds.
            if (isInitial) {
                val tabToShow = arrayListOf<Int>()
                val stepsModel =
                    activityCell.activityModels.find { it.type == ActivityViewType.STEPS }
                val energyBurnedModel =
                    activityCell.activityModels.find { it.type == ActivityViewType.ENERGY_BURNED }
                val distanceModel =
                    activityCell.activityModels.find { it.type == ActivityViewType.DISTANCE_TRAVELLED }
                // A FLIGHTS_CLIMBED model is used when present; a MOVE_MINUTES model is looked up
                // only when it is missing. The tab id added below comes from
                // flightsOrMoveMinutesTab, not from which of the two types was found.
                var flightsOrMoveMinutesModel =
                    activityCell.activityModels.find { it.type == ActivityViewType.FLIGHTS_CLIMBED }
                if (flightsOrMoveMinutesModel == null) {
                    flightsOrMoveMinutesModel =
                        activityCell.activityModels.find { it.type == ActivityViewType.MOVE_MINUTES }
                }

                // Tabs are added in the order steps (9), energy (13), distance (12), then flights
                // or move minutes.
                if (stepsModel?.let { isValid(it) } == true) {
                    tabToShow.add(9)
                }
                if (energyBurnedModel?.let { isValid(it) } == true) {
                    tabToShow.add(13)
                }
                if (distanceModel?.let { isValid(it) } == true) {
                    tabToShow.add(12)
                }
                if (flightsOrMoveMinutesModel?.let { isValid(it) } == true) {
                    tabToShow.add(flightsOrMoveMinutesTab)
                }
                // The list can be empty when no model passes isValid.
                postTabs(tabToShow)
            }

            // Type 9 is loaded by default even when the steps tab was not added.
            loadGraphHeaderData(type ?: 9)
            loadActivityCell(type ?: 9)
        }
    }

    /**
     * Builds the header for one type from the cell's stored totals and goals, not from the
     * repository data; any type outside 1 to 13 gets an all-empty header.
     */
    private fun loadGraphHeaderData(type: Int) {
        val graphHeaderModel = when (type) {
            1 -> {
                val cell = (mSelectedCell as StatsWorkoutCell)
                val goal = cell.workoutGoal
                val completed = cell.completedWorkout

                // Percent of goal, or -1.0 when there is no goal; for example 3 completed of a
                // goal of 4 gives 75.0 before checkMaxCompliance.
                val compliance = ProgressUtils.checkMaxCompliance(if (goal > 0) {
                    ((completed.toDouble() / goal.toDouble()) * 100f)
                } else -1.0)
                val value = if (goal > 0) {
                    app.getString(
                        R.string.value_by_value,
                        ProgressUtils.checkZeroProgress(completed.toString()),
                        goal.toString()
                    )
                } else {
                    ProgressUtils.checkZeroProgress(completed.toString())
                }
                val label = app.getString(R.string.total_completed)
                val percentileLabel = app.getString(R.string.compliance)
                // No percent text is shown whenever compliance is not positive, which covers the
                // -1.0 no-goal marker and zero progress.
                val percent = if (compliance <= 0) {
                    null
                } else {
                    app.getString(R.string.percentage, ProgressUtils.checkZeroProgress(compliance))
                }
                GraphHeaderModel(value, label, percent, percentileLabel)
            }
            2 -> {
                // completedDuration is truncated to Int before it is turned into a time string.
                val value =
                    ProgressUtils.getTimeString((mSelectedCell as StatsWorkoutCell).completedDuration.toInt())
                        .replace("00", "0")
                val label = app.getString(R.string.daily_avg)
                GraphHeaderModel(value, label, null, null)
            }
            3 -> {
                val cell = (mSelectedCell as StatsWorkoutCell)
                // Three cases: a goal gives "completed / goal" text, no goal with a zero total
                // gives a dash, and otherwise the no-goal string is used. The zero check
                // truncates, so a total of 0.6 shows the dash.
                val value = if (cell.caloriesGoal > 0) {
                    app.getString(
                        R.string.nutrition_avg_cals,
                        ProgressUtils.checkZeroProgress(cell.completedCalories.toInt().format()),
                        cell.caloriesGoal.toInt().format()
                    )
                } else if (cell.completedCalories.toInt() == 0) {
                    app.getString(R.string.summary_dash)
                } else {
                    app.getString(
                        R.string.nutrition_avg_cals_no_goal,
                        ProgressUtils.checkZeroProgress(cell.completedCalories.toInt().format())
                    )
                }
                val label = app.getString(R.string.daily_avg)
                GraphHeaderModel(value, label, null, null)
            }
            4 -> {
                val cell = mSelectedCell as StatsNutritionCell
                // Nutrition compliance does not go through checkMaxCompliance; it is passed to
                // parabolicCompliance and then rounded. For example 1800 of a 2000 goal gives 90.0
                // first.
                val compliance =
                    if (cell.caloriesGoal > 0) (cell.completedCalories / cell.caloriesGoal) * 100f else -1.0
                // Calories and goal are rounded with roundToInt for display, while the zero check
                // below truncates with toInt.
                val value = if (cell.caloriesGoal > 0) {
                    app.getString(
                        R.string.nutrition_avg_cals,
                        ProgressUtils.checkZeroProgress(cell.completedCalories.roundToInt().format()),
                        cell.caloriesGoal.roundToInt().format()
                    )
                } else if (cell.completedCalories.toInt() == 0) {
                    app.getString(R.string.summary_dash)
                } else {
                    app.getString(
                        R.string.nutrition_avg_cals_no_goal,
                        ProgressUtils.checkZeroProgress(cell.completedCalories.roundToInt().format())
                    )
                }
                val label = app.getString(R.string.daily_avg)
                val percentileLabel = app.getString(R.string.compliance)
                val percent = if (compliance <= 0) {
                    null
                } else {
                    app.getString(
                        R.string.percentage,
                        ProgressUtils.parabolicCompliance(compliance).roundToInt().toString()
                    )
                }
                GraphHeaderModel(value, label, percent, percentileLabel)
            }
            // Protein, fat and carbs follow the same steps as calories but use the nutrition_value
            // strings in place of the calorie ones.
            5 -> {
                val cell = mSelectedCell as StatsNutritionCell
                val compliance =
                    if (cell.proteinGoal > 0) (cell.completedProtein / cell.proteinGoal) * 100f else -1.0
                val value = if (cell.proteinGoal > 0) {
                    app.getString(
                        R.string.nutrition_value,
                        ProgressUtils.checkZeroProgress(cell.completedProtein.roundToInt().format()),
                        cell.proteinGoal.roundToInt().format()
                    )
                } else if (cell.completedProtein.toInt() == 0) {
                    app.getString(R.string.summary_dash)
                } else {
                    app.getString(
                        R.string.nutrition_value_no_goal,
                        ProgressUtils.checkZeroProgress(cell.completedProtein.roundToInt().format())
                    )
                }
                val label = app.getString(R.string.daily_avg)
                val percentileLabel = app.getString(R.string.compliance)
                val percent = if (compliance <= 0) {
                    null
                } else {
                    app.getString(
                        R.string.percentage,
                        ProgressUtils.parabolicCompliance(compliance).roundToInt().toString()
                    )
                }
                GraphHeaderModel(value, label, percent, percentileLabel)
            }
            6 -> {
                val cell = mSelectedCell as StatsNutritionCell
                val compliance =
                    if (cell.fatGoal > 0) (cell.completedFat / cell.fatGoal) * 100f else -1.0
                val value = if (cell.fatGoal > 0) {
                    app.getString(
                        R.string.nutrition_value,
                        ProgressUtils.checkZeroProgress(cell.completedFat.roundToInt().format()),
                        cell.fatGoal.roundToInt().format()
                    )
                } else if (cell.completedFat.toInt() == 0) {
                    app.getString(R.string.summary_dash)
                } else {
                    app.getString(
                        R.string.nutrition_value_no_goal,
                        ProgressUtils.checkZeroProgress(cell.completedFat.roundToInt().format())
                    )
                }
                val label = app.getString(R.string.daily_avg)
                val percentileLabel = app.getString(R.string.compliance)
                val percent = if (compliance <= 0) {
                    null
                } else {
                    app.getString(
                        R.string.percentage,
                        ProgressUtils.parabolicCompliance(compliance).roundToInt().toString()
                    )
                }
                GraphHeaderModel(value, label, percent, percentileLabel)
            }
            7 -> {
                val cell = mSelectedCell as StatsNutritionCell
                val compliance =
                    if (cell.carbsGoal > 0) (cell.completedCarbs / cell.carbsGoal) * 100f else -1.0
                val value = if (cell.carbsGoal > 0) {
                    app.getString(
                        R.string.nutrition_value,
                        ProgressUtils.checkZeroProgress(cell.completedCarbs.roundToInt().format()),
                        cell.carbsGoal.roundToInt().format()
                    )
                } else if (cell.completedCarbs.toInt() == 0) {
                    app.getString(R.string.summary_dash)
                } else {
                    app.getString(
                        R.string.nutrition_value_no_goal,
                        ProgressUtils.checkZeroProgress(cell.completedCarbs.roundToInt().format())
                    )
                }
                val label = app.getString(R.string.daily_avg)
                val percentileLabel = app.getString(R.string.compliance)
                val percent = if (compliance <= 0) {
                    null
                } else {
                    app.getString(
                        R.string.percentage,
                        ProgressUtils.parabolicCompliance(compliance).roundToInt().toString()
                    )
                }
                GraphHeaderModel(value, label, percent, percentileLabel)
            }
            // Water compliance uses the raw stored amounts, so the ratio does not depend on the
            // display unit; only the shown text is converted with localUnit.
            8 -> {
                val cell = mSelectedCell as StatsWaterCell
                val goal = cell.waterGoal
                val completed = cell.completedWater
                val compliance = ProgressUtils.checkMaxCompliance(if (goal > 0) {
                    ((completed.toDouble() / goal.toDouble()) * 100f)
                } else -1.0)
                val value = if (goal > 0) {
                    app.getString(
                        R.string.water_avg,
                        ProgressUtils.checkZeroProgress(localUnit(completed, "water").format()),
                        localUnit(goal, "water").format(),
                        localUnit("water")
                    )
                } else if (completed == 0) {
                    app.getString(R.string.summary_dash)
                } else {
                    app.getString(
                        R.string.water_avg_no_goal, ProgressUtils.checkZeroProgress(
                            localUnit(completed, "water").format()
                        ), localUnit("water")
                    )
                }
                val label = app.getString(R.string.daily_avg)
                val percentileLabel = app.getString(R.string.compliance)
                val percent = if (compliance <= 0) {
                    null
                } else {
                    app.getString(R.string.percentage, ProgressUtils.checkZeroProgress(compliance))
                }
                GraphHeaderModel(value, label, percent, percentileLabel)
            }
            // A missing steps model is replaced by a fresh StatsActivityModel of that type, so the
            // header is still built.
            9 -> {
                val activities = (mSelectedCell as StatsActivityCell).activityModels
                val activityModel = activities.find { it.type == ActivityViewType.STEPS }
                    ?: StatsActivityModel(ActivityViewType.STEPS)
                val goal = activityModel.total
                val completed = activityModel.completed
                // completed and goal are divided as stored; for example 7500 of 10000 gives 75.0
                // before checkMaxCompliance.
                val compliance =
                    ProgressUtils.checkMaxCompliance(if (goal > 0) (completed / goal) * 100f else -1.0)
                val value = if (goal > 0) {
                    app.getString(
                        R.string.value_by_value,
                        ProgressUtils.checkZeroProgress(completed.roundToInt().format()),
                        goal.roundToInt().stringifyToThousands()
                    )
                } else {
                    "${ProgressUtils.checkZeroProgress(NumberFormatter.formatActivityReadable(completed.toLong()))} "
                }
                val label = app.getString(R.string.daily_avg)
                val percentileLabel = app.getString(R.string.compliance)
                val percent = if (compliance <= 0) {
                    null
                } else {
                    app.getString(R.string.percentage, ProgressUtils.checkZeroProgress(compliance))
                }
                GraphHeaderModel(value, label, percent, percentileLabel)
            }
            // Same steps as the steps branch, but the no-goal text is the rounded count without
            // the readable formatter.
            10 -> {
                val activities = (mSelectedCell as StatsActivityCell).activityModels
                val activityModel =
                    activities.find { it.type == ActivityViewType.FLIGHTS_CLIMBED } ?: StatsActivityModel(
                        ActivityViewType.FLIGHTS_CLIMBED
                    )
                val goal = activityModel.total
                val completed = activityModel.completed
                val compliance =
                    ProgressUtils.checkMaxCompliance(if (goal > 0) (completed / goal) * 100f else -1.0)
                val value = if (goal > 0) {
                    app.getString(
                        R.string.value_by_value,
                        ProgressUtils.checkZeroProgress(completed.roundToInt().format()),
                        goal.roundToInt().stringifyToThousands()
                    )
                } else {
                    "${ProgressUtils.checkZeroProgress(completed.roundToInt().format())} "
                }
                val label = app.getString(R.string.daily_avg)
                val percentileLabel = app.getString(R.string.compliance)
                val percent = if (compliance <= 0) {
                    null
                } else {
                    app.getString(R.string.percentage, ProgressUtils.checkZeroProgress(compliance))
                }
                GraphHeaderModel(value, label, percent, percentileLabel)
            }
            // Unlike the other activity branches, the goal text comes from activity_daily_average,
            // with goal.toString() and an empty second argument appended after the completed
            // value.
            11 -> {
                val activities = (mSelectedCell as StatsActivityCell).activityModels
                val activityModel =
                    activities.find { it.type == ActivityViewType.MOVE_MINUTES } ?: StatsActivityModel(
                        ActivityViewType.MOVE_MINUTES
                    )
                val goal = activityModel.total
                val completed = activityModel.completed
                val compliance =
                    ProgressUtils.checkMaxCompliance(if (goal > 0) (completed / goal) * 100f else -1.0)
                val value = if (goal > 0) {
                    "${ProgressUtils.checkZeroProgress(completed.roundToInt().format())} ${
                        app.getString(
                            R.string.activity_daily_average,
                            goal.toString(),
                            ""
                        )
                    }"
                } else {
                    "${ProgressUtils.checkZeroProgress(completed.roundToInt().format())} "
                }
                val label = app.getString(R.string.daily_avg)
                val percentileLabel = app.getString(R.string.compliance)
                val percent = if (compliance <= 0) {
                    null
                } else {
                    app.getString(R.string.percentage, ProgressUtils.checkZeroProgress(compliance))
                }
                GraphHeaderModel(value, label, percent, percentileLabel)
            }
            // Distance shows completed to one decimal with HALF_UP rounding and the goal through
            // toDecimalOrIntString, both converted to the local distance unit and followed by its
            // label.
            12 -> {
                val activities = (mSelectedCell as StatsActivityCell).activityModels
                val activityModel =
                    activities.find { it.type == ActivityViewType.DISTANCE_TRAVELLED }
                        ?: StatsActivityModel(ActivityViewType.DISTANCE_TRAVELLED)
                val goal = activityModel.total
                val completed = activityModel.completed
                val compliance =
                    ProgressUtils.checkMaxCompliance(if (goal > 0) (completed / goal) * 100f else -1.0)
                val value = if (goal > 0) {
                    app.getString(
                        R.string.value_by_value,
                        ProgressUtils.checkZeroProgress(
                            localUnit(completed, "distance").format(
                                1,
                                RoundingMode.HALF_UP
                            )
                        ),
                        "${localUnit(goal, "distance").toDecimalOrIntString()} ${
                            localUnit(
                                "distance"
                            )
                        }"
                    )
                } else {
                    "${
                        ProgressUtils.checkZeroProgress(
                            localUnit(
                                completed,
                                "distance"
                            ).toDecimalOrIntString()
                        )
                    } ${localUnit("distance")}"
                }
                val label = app.getString(R.string.daily_avg)
                val percentileLabel = app.getString(R.string.compliance)
                val percent = if (compliance <= 0) {
                    null
                } else {
                    app.getString(R.string.percentage, ProgressUtils.checkZeroProgress(compliance))
                }
                GraphHeaderModel(value, label, percent, percentileLabel)
            }
            // Without a goal, energy reuses the calorie string from the nutrition headers.
            13 -> {
                val activities = (mSelectedCell as StatsActivityCell).activityModels
                val activityModel =
                    activities.find { it.type == ActivityViewType.ENERGY_BURNED } ?: StatsActivityModel(
                        ActivityViewType.ENERGY_BURNED
                    )
                val goal = activityModel.total
                val completed = activityModel.completed
                val compliance =
                    ProgressUtils.checkMaxCompliance(if (goal > 0) (completed / goal) * 100f else -1.0)
                val value = if (goal > 0) {
                    app.getString(
                        R.string.value_by_value,
                        ProgressUtils.checkZeroProgress(completed.roundToInt().format()),
                        goal.roundToInt().stringifyToThousands()
                    )
                } else {
                    app.getString(
                        R.string.nutrition_avg_cals_no_goal,
                        ProgressUtils.checkZeroProgress(completed.roundToInt().format())
                    )
                }
                val label = app.getString(R.string.daily_avg)
                val percentileLabel = app.getString(R.string.compliance)
                val percent = if (compliance <= 0) {
                    null
                } else {
                    app.getString(R.string.percentage, ProgressUtils.checkZeroProgress(compliance))
                }
                GraphHeaderModel(value, label, percent, percentileLabel)
            }
            else -> {
                GraphHeaderModel("", "", "", "")
            }
        }
        // postValue lets the header be published from any thread that runs loadData.
        mGraphHeader.postValue(Event(graphHeaderModel))
    }

    /**
     * Tabs are posted only from the isInitial paths in loadData.
     */
    private fun postTabs(tabs: List<Int>) {
        mTabList.postValue(Event(tabs))
    }

    /**
     * Removing the source first is needed because MediatorLiveData rejects adding the same source
     * again with a different observer; re-adding binds the new type, so later repository updates
     * are computed for the latest type only.
     */
    private fun loadWorkoutData(type: Int) {
        mWorkoutCell.removeSource(workoutLiveData)
        mWorkoutCell.addSource(workoutLiveData) {
            // Unsuccessful resources and null data are ignored, so the last posted log and graph
            // stay in place.
            if (it.isSuccessful()) {
                it.data()?.let {
                    computeWorkoutData(it, type)
                }
            }
        }
    }

    /**
     * For each day in the range, sums the completed workouts whose start day matches it, then
     * posts the log and the graph. The work is days times entries, because the whole map is
     * filtered again for every day.
     */
    private fun computeWorkoutData(data: WorkoutAggregateWrap, type: Int) {
        val logList: ArrayList<Pair<String, String>> =
            ArrayList()
        val entryList: ArrayList<GraphEntryModel> = ArrayList()
        var day = 1
        while (day <= mDuration) {
            val cal = Calendar.getInstance()
            // The calendar is rebuilt from mStartDate on each pass, and day - 1 is added, so the
            // first pass is the start day itself.
            cal.time = DateHelper.parse("yyyyMMdd", mStartDate)
            with(CalendarExtension) { cal.addField(Calendar.DAY_OF_YEAR, day - 1) }
            val filteredDate = DateHelper.parseDate(cal.time, "yyyyMMdd")
            val contributionData = data.map
            val filteredData = contributionData.filter { entry ->
                val start = entry.value.startTime ?: entry.value.endTime
                DateHelper.parseDate(
                    start?.toDate(),
                    "yyyyMMdd"
                )?.toInt() == filteredDate?.toInt() && entry.value.is_complete == true
            }
            // Integer total: type 1 counts the sessions, type 2 sums their durations and type 3
            // sums their calories, with null fields counted as 0.
            var totalValue = 0
            filteredData.values.forEach { progress ->
                when (type) {
                    1 -> totalValue += 1
                    2 -> totalValue += progress.duration ?: 0
                    3 -> totalValue += progress.cals ?: 0
                }
            }
            // Days with a zero total are left out of the log but still get a zero graph point, so
            // the graph always has mDuration entries.
            if (totalValue != 0) {
                // Inserting at index 0 reverses the day order; for a three-day range both lists
                // end up as day 3, day 2, day 1.
                logList.add(
                    0, Pair(
                        DateHelper.formatDate(
                            "yyyyMMdd",
                            "dd MMM yyyy",
                            filteredDate.toString()
                        ) ?: "",
                        getUnitValueByType(totalValue.toDouble(), type)
                    )
                )
            }
            entryList.add(
                0,
                GraphEntryModel(
                    filteredDate.toString(),
                    convertValueByType(totalValue.toDouble(), type)
                )
            )
            day++
        }
        mLogList.postValue(Event(logList))
        // getGoalByType has no branch for types 1 to 3, so workout graphs always carry a goal of
        // 0.
        mGraphModel.postValue(Event(Pair(entryList, getGoalByType(type))))
    }

    private fun loadNutritionData(type: Int) {
        mNutritionCell.removeSource(nutritionLiveData)
        mNutritionCell.addSource(nutritionLiveData) {
            if (it.isSuccessful()) {
                it.data()?.let {
                    computeNutritionData(it, type)
                }
            }
        }
    }

    /**
     * Nutrition map keys are yyyyMMdd strings compared as numbers with the current day; keys that
     * are not numbers never match a parsed date.
     */
    private fun computeNutritionData(data: NutritionAggregateWrap, type: Int) {
        val logList: ArrayList<Pair<String, String>> =
            ArrayList()
        val entryList: ArrayList<GraphEntryModel> = ArrayList()
        var day = 1
        while (day <= mDuration) {
            val cal = Calendar.getInstance()
            cal.time = DateHelper.parse("yyyyMMdd", mStartDate)
            with(CalendarExtension) { cal.addField(Calendar.DAY_OF_YEAR, day - 1) }
            val filteredDate = DateHelper.parseDate(cal.time, "yyyyMMdd")
            val contributionData = data.map
            val filteredData = contributionData.filter { entry ->
                entry.key.toIntOrNull() == filteredDate?.toInt()
            }
            // Sums the single macro chosen by type 4 to 7; any other type leaves the total at 0.0.
            var totalValue = 0.0
            filteredData.values.forEach { macros ->
                when (type) {
                    4 -> totalValue += macros.calories
                    5 -> totalValue += macros.protein
                    6 -> totalValue += macros.fat
                    7 -> totalValue += macros.carbs
                }
            }
            // An exact comparison, so even a tiny nonzero sum produces a log row.
            if (totalValue != 0.0) {
                logList.add(
                    0, Pair(
                        DateHelper.formatDate(
                            "yyyyMMdd",
                            "dd MMM yyyy",
                            filteredDate.toString()
                        ) ?: "",
                        getUnitValueByType(totalValue, type)
                    )
                )
            }
            entryList.add(
                0, GraphEntryModel(
                    filteredDate.toString(),
                    convertValueByType(totalValue, type)
                )
            )
            day++
        }
        mLogList.postValue(Event(logList))
        mGraphModel.postValue(Event(Pair(entryList, getGoalByType(type))))
    }

    private fun loadWaterData(type: Int) {
        mWaterCell.removeSource(waterLiveData)
        mWaterCell.addSource(waterLiveData) {
            if (it.isSuccessful()) {
                it.data()?.let {
                    computeWaterData(it, type)
                }
            }
        }
    }

    /**
     * Water has a single metric, so every matching day's total is summed; type is used only for
     * formatting and the goal.
     */
    private fun computeWaterData(data: WaterAggregateWrap, type: Int) {
        val logList: ArrayList<Pair<String, String>> =
            ArrayList()
        val entryList: ArrayList<GraphEntryModel> = ArrayList()
        var day = 1
        while (day <= mDuration) {
            val cal = Calendar.getInstance()
            cal.time = DateHelper.parse("yyyyMMdd", mStartDate)
            with(CalendarExtension) { cal.addField(Calendar.DAY_OF_YEAR, day - 1) }
            val filteredDate = DateHelper.parseDate(cal.time, "yyyyMMdd")
            val contributionData = data.waterAggregate
            val filteredData = contributionData.filter { entry ->
                entry.key.toIntOrNull() == filteredDate?.toInt()
            }
            var totalValue = 0.0
            filteredData.values.forEach { water ->
                totalValue += water.total
            }
            if (totalValue != 0.0) {
                logList.add(
                    0, Pair(
                        DateHelper.formatDate(
                            "yyyyMMdd",
                            "dd MMM yyyy",
                            filteredDate.toString()
                        ) ?: "",
                        getUnitValueByType(totalValue, type)
                    )
                )
            }
            entryList.add(
                0, GraphEntryModel(
                    filteredDate.toString(),
                    convertValueByType(totalValue, type)
                )
            )
            day++
        }
        mLogList.postValue(Event(logList))
        mGraphModel.postValue(Event(Pair(entryList, getGoalByType(type))))
    }

    private fun loadActivityCell(type: Int) {
        mActivityCell.removeSource(activityLiveData)
        mActivityCell.addSource(activityLiveData) {
            if (it.isSuccessful()) {
                it.data()?.let {
                    computeActivityData(it, type)
                }
            }
        }
    }

    /**
     * Activity data uses the same per-day walk; the type selects which field is summed, and null
     * fields count as 0.0.
     */
    private fun computeActivityData(data: ActivityAggregateWrap, type: Int) {
        val logList: ArrayList<Pair<String, String>> =
            ArrayList()
        val entryList: ArrayList<GraphEntryModel> = ArrayList()
        var day = 1
        while (day <= mDuration) {
            val cal = Calendar.getInstance()
            cal.time = DateHelper.parse("yyyyMMdd", mStartDate)
            with(CalendarExtension) { cal.addField(Calendar.DAY_OF_YEAR, day - 1) }
            val filteredDate = DateHelper.parseDate(cal.time, "yyyyMMdd")
            val contributionData = data.map
            val filteredData = contributionData.filter { entry ->
                entry.key.toIntOrNull() == filteredDate?.toInt()
            }
            var totalValue = 0.0
            filteredData.values.forEach { activity ->
                when (type) {
                    9 -> totalValue += activity.steps?.toDouble()
                        ?: 0.0
                    10 -> totalValue += activity.flights?.toDouble()
                        ?: 0.0
                    11 -> totalValue += activity.move_minutes?.toDouble()
                        ?: 0.0
                    12 -> totalValue += activity.distance_travelled
                        ?: 0.0
                    13 -> totalValue += activity.energy?.toDouble()
                        ?: 0.0
                }
            }
            // The zero test is made after formatting to one decimal and reading the text back, so
            // for example a distance of 0.04 gives no log row, while its graph point still carries
            // 0.04 through convertValueByType.
            if (totalValue.format(1).localeDouble() != 0.0) {
                logList.add(
                    0, Pair(
                        DateHelper.formatDate(
                            "yyyyMMdd",
                            "dd MMM yyyy",
                            filteredDate.toString()
                        ) ?: "",
                        getUnitValueByType(totalValue, type)
                    )
                )
            }
            entryList.add(
                0, GraphEntryModel(
                    filteredDate.toString(),
                    convertValueByType(totalValue, type)
                )
            )
            day++
        }
        mLogList.postValue(Event(logList))
        mGraphModel.postValue(Event(Pair(entryList, getGoalByType(type))))
    }

    /**
     * Builds the log's value text with its unit; types 8 and 12 are converted to local units here,
     * while the summed totals stay in stored units.
     */
    private fun getUnitValueByType(value: Double, type: Int): String {
        return when (type) {
            1 -> "${value.roundToInt()}"
            3 -> "${value.roundToInt().format()} ${app.getString(
                R.string.stats_calories_unit
            )}"
            // A zero or negative duration shows a plain "0 min" string with a trailing space, not
            // getTimeString output.
            2 -> if (value > 0) ProgressUtils.getTimeString(
                value.roundToInt()
            ) else "0 ${app.getString(R.string.min)} "
            4 -> "${value.roundToInt().format()} ${app.getString(
                R.string.stats_calories_unit
            )}"
            5 -> "${value.roundToInt().format()} ${app.getString(
                R.string.stats_gram_unit
            )}"
            6 -> "${value.roundToInt().format()} ${app.getString(
                R.string.stats_gram_unit
            )}"
            7 -> "${value.roundToInt().format()} ${app.getString(
                R.string.stats_gram_unit
            )}"
            8 -> "${localUnit(value, "water").format()} ${localUnit(
                "water"
            )}"
            9 -> "${value.roundToInt().format()}"
            10 -> "${value.toDoubleOrInt()}"
            // Move minutes are multiplied by 60 before getTimeString, for example 25 becomes 1500,
            // whereas the workout duration for type 2 is passed unscaled.
            11 -> ProgressUtils.getTimeString((value * 60).toInt())
            13 -> "${value.roundToInt().format()} ${app.getString(
                R.string.stats_calories_unit
            )}"
            // Distance is converted, formatted to one decimal, read back as a number and then
            // shown as a decimal or an integer with the unit label.
            12 -> "${
                localUnit(value, "distance")
                    .format(1).localeDouble().toDecimalOrIntString()
            } ${localUnit("distance")}"
            else -> ""
        }
    }

    /**
     * Returns the goal line for the graph, truncated to Int, or 0 when the type has no branch, the
     * cell has another type or no matching model exists; for example a distance goal of 5.7 local
     * units becomes 5.
     */
    private fun getGoalByType(type: Int): Int {
        return when (type) {
            4 -> (mSelectedCell as? StatsNutritionCell)?.caloriesGoal?.toInt()
            5 -> (mSelectedCell as? StatsNutritionCell)?.proteinGoal?.toInt()
            6 -> (mSelectedCell as? StatsNutritionCell)?.fatGoal?.toInt()
            7 -> (mSelectedCell as? StatsNutritionCell)?.carbsGoal?.toInt()
            // Water and distance goals go through localUnit, as convertValueByType does for their
            // graph values, so the goal line and the points share a unit.
            8 -> (mSelectedCell as? StatsWaterCell)?.let {
                localUnit(it.waterGoal, "water")
            }?.toInt()
            9 -> (mSelectedCell as? StatsActivityCell)?.activityModels?.find { it.type == ActivityViewType.STEPS }?.total?.toInt()
            12 -> (mSelectedCell as? StatsActivityCell)?.activityModels?.find { it.type == ActivityViewType.DISTANCE_TRAVELLED }?.let {
                localUnit(it.total, "distance")
            }?.toInt()
            13 -> (mSelectedCell as? StatsActivityCell)?.activityModels?.find { it.type == ActivityViewType.ENERGY_BURNED }?.total?.toInt()
            10 -> (mSelectedCell as? StatsActivityCell)?.activityModels?.find { it.type == ActivityViewType.FLIGHTS_CLIMBED }?.total?.toInt()
            11 -> (mSelectedCell as? StatsActivityCell)?.activityModels?.find { it.type == ActivityViewType.MOVE_MINUTES }?.total?.toInt()
            else -> null
        } ?: 0
    }

    /**
     * Turns a daily total into its graph value: macros are rounded to whole numbers, workout
     * duration is divided by 60 (90 becomes 1.5), and water and distance are converted to local
     * units; all other types pass through unchanged.
     */
    private fun convertValueByType(value: Double, type: Int): Double {
        return when (type) {
            4,
            5,
            6,
            7,
            -> value.roundToInt().toDouble()
            2 -> value / 60
            8 -> localUnit(value, "water")
            12 -> localUnit(value, "distance")
            else -> value
        }
    }
}
