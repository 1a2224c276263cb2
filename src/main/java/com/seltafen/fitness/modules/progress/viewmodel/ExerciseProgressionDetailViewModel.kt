/*
 * Drives the progression detail screen for one exercise. setValues stores the exercise cell and
 * log type, then watches the active plan. Each successful plan event attaches an observer on the
 * exercise aggregate, and each aggregate emission rebuilds cached log rows and graph points for
 * weight, duration and reps, then posts the kept types as tabs. The rows, graph points and header
 * for the current type reach their LiveData only when changeLogType runs. That method reads the
 * two cached maps and the cell's own start and end values. Both maps are cleared on every
 * aggregate emission, so they hold only what the latest emission produced.
 */
package com.seltafen.fitness.modules.progress.viewmodel

import android.app.Application
import android.text.TextUtils
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.modules.progress.ProgressUtils
import com.seltafen.fitness.modules.progress.cell.ProgressionExerciseCell
import com.seltafen.fitness.modules.progress.model.GraphEntryModel
import com.seltafen.fitness.modules.progress.model.GraphHeaderModel
import com.seltafen.fitness.modules.progress.model.ProgressionExerciseValueModel
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.extension.toDecimalOrIntString
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.ExerciseAggregateWrap
import com.seltafen.repository.components.PlanWrap
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.data.ExerciseMax
import com.seltafen.repository.data.ExerciseType
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Viewmodel for progression detail
 */
class ExerciseProgressionDetailViewModel(val app: Application) :
    BaseScopeViewModel(app) {
    /**
     * Serves only as the host for the active-plan source; its own value is never set here, and the
     * source callback just triggers loadExerciseAggregate.
     */
    val mPlanLive = MediatorLiveData<PlanWrap>()
    /**
     * Chooses which cached lists and which header builder are posted; it stays REPS_W_WEIGHT until
     * setValues or changeLogType replaces it.
     */
    private var mLogType: String = ExerciseType.REPS_W_WEIGHT.value
    /**
     * Keyed by ExerciseType.value, and each list holds (date formatted as "dd MMM yyyy", display
     * value) pairs in ascending date order. A key exists only for a type with at least one
     * non-zero entry, and postTabs turns these keys into the tab list.
     */
    private val mExerciseTypeLogList = HashMap<String, List<kotlin.Pair<String, String>>>()
    /**
     * Also hosts the aggregate source, whose callback never sets a value itself; values come only
     * from postTypeData.
     */
    val mExerciseLogListLive =
        MediatorLiveData<Event<List<kotlin.Pair<String, String>>>>()

    /**
     * Uses the same keys as mExerciseTypeLogList; each pair holds graph entries with the raw
     * yyyyMMdd date and plotted value, plus an Int that getExerciseData always sets to 0.
     */
    private val mExerciseTypeGraphModel =
        HashMap<String, kotlin.Pair<List<GraphEntryModel>, Int>>()
    val mExerciseGraphModelLive = MutableLiveData<Event<kotlin.Pair<List<GraphEntryModel>, Int>>>()
    val mTabList = MutableLiveData<Event<List<String>>>()
    val mGraphHeader = MutableLiveData<Event<kotlin.Pair<GraphHeaderModel, Boolean?>>>()
    /**
     * Must be set before the aggregate arrives, because getExerciseData looks up the aggregate by
     * this cell's exercise exId.
     */
    var mExerciseCell: ProgressionExerciseCell? = null
    /**
     * Holds the last aggregate from a successful emission; getExerciseData reads it right after it
     * is assigned.
     */
    private var mExerciseAggregate: ExerciseAggregateWrap? = null

    val logType: String
        get() = mLogType


    /**
     * Add values to this model
     */
    fun setValues(exercise: ProgressionExerciseCell, type: String) {
        // Stored before observing so the first aggregate callback already finds the cell.
        mExerciseCell = exercise
        mLogType = type
        // Only starts observation; rows, graph points and header are posted later by
        // changeLogType, and tabs are posted once the aggregate arrives.
        observePlanLiveData()
    }

    //change logType to fetch data.
    fun changeLogType(type: String) {
        // Set first because postTypeData reads mLogType rather than taking the type as an
        // argument.
        mLogType = type
        postTypeData()
        // Header values come from the cell's typeValue, not from the cached aggregate maps, so
        // they can be shown even before the aggregate arrives.
        loadGraphHeaderData(mLogType)
    }

    /*
    Live data observer for plan
     */
    private fun observePlanLiveData() {
        // When this is null nothing is observed, so no aggregate is ever loaded.
        val data = PlanRepository.activePlan()
        data?.let {
            // MediatorLiveData.addSource rejects a source already added with a different observer,
            // so removing first lets repeated calls re-register.
            mPlanLive.removeSource(data)
            mPlanLive.addSource(data) { eventResource ->
                if (eventResource.isSuccessful) {
                    loadExerciseAggregate()
                }
            }
        }
    }

    /**
     * observe exercise aggregate to fetch stats
     */
    private fun loadExerciseAggregate() {
        // Runs again on every successful plan event; removeSource before addSource swaps in the
        // new observer instead of stacking callbacks.
        val data = AggregateRepository.observeExercise()
        mExerciseLogListLive.removeSource(data)
        // MediatorLiveData forwards source changes only while it has active observers, so this
        // callback depends on something observing mExerciseLogListLive.
        mExerciseLogListLive.addSource(data) { eventResource ->
            mExerciseTypeLogList.clear()
            // Both maps are cleared before the success check, so a failed emission leaves them
            // empty until the next successful one.
            mExerciseTypeGraphModel.clear()
            if (eventResource.isSuccessful && eventResource.data() is ExerciseAggregateWrap) {
                mExerciseAggregate = eventResource.data() as ExerciseAggregateWrap
                getExerciseData()
            }
        }
    }

    /**
     * fetch exercise cell data from aggregate object
     */
    private fun getExerciseData() {
        // Non-null here because loadExerciseAggregate assigns it immediately before calling this
        // method.
        val map = mExerciseAggregate!!.map
        mExerciseCell?.let { cell ->
            val exerciseData = map[cell.exercise.exId]
            // If the aggregate has no entry for this exercise, nothing is rebuilt and no tabs are
            // posted.
            exerciseData?.let {
                exerciseData.repsAndWeight?.let { repsAndWeightMap ->
                    val repsAndWeightDataMap =
                        LinkedHashMap<String, ExerciseMax>()
                    // Drops entries with maxWeight 0; for example, entries with 40, 0 and 50 keep
                    // only the 40 and 50 ones.
                    repsAndWeightMap.forEach { date, item ->
                        if (item.maxWeight != 0.0) {
                            repsAndWeightDataMap[date] = item
                        }
                    }
                    // An empty filtered map adds no key for this type, so it gets no tab and
                    // postTypeData falls back to empty values.
                    if (!repsAndWeightDataMap.isEmpty()) {
                        // Keys are yyyyMMdd strings, so numeric order equals chronological order;
                        // keys that don't parse give null, which sortedBy places first.
                        val dateList = repsAndWeightDataMap.keys.toList().sortedBy { date -> date.toIntOrNull() }
                        val logList = ArrayList<kotlin.Pair<String, String>>()
                        val graphList = ArrayList<GraphEntryModel>()
                        dateList.forEach { date ->
                            var value = 0.0
                            // A date that fails formatting is shown as an empty string in the log
                            // row.
                            val dateValue =
                                DateHelper.formatDate("yyyyMMdd", "dd MMM yyyy", date) ?: ""
                            repsAndWeightDataMap[date]?.let { max ->
                                value = max.maxWeight
                            }
                            // The log row shows the weight converted to the user's unit with its
                            // unit label appended.
                            logList.add(
                                kotlin.Pair(
                                    dateValue, getLogValue(
                                        value,
                                        ExerciseType.REPS_W_WEIGHT
                                    )
                                )
                            )
                            // The graph entry keeps the raw yyyyMMdd key rather than the formatted
                            // date, and its value is converted by getGraphValue.
                            graphList.add(
                                GraphEntryModel(
                                    date, getGraphValue(
                                        repsAndWeightDataMap[date]?.maxWeight ?: 0.0,
                                        ExerciseType.REPS_W_WEIGHT
                                    )
                                )
                            )
                        }
                        mExerciseTypeLogList[ExerciseType.REPS_W_WEIGHT.value] = logList
                        // Both maps are written under the same key, so log rows and graph points
                        // stay paired by type.
                        mExerciseTypeGraphModel[ExerciseType.REPS_W_WEIGHT.value] =
                            kotlin.Pair(graphList, 0)
                    }
                }
                exerciseData.duration?.let { durationMap ->
                    val durationDataMap =
                        LinkedHashMap<String, ExerciseMax>()
                    // Drops entries whose maxDuration is 0.
                    durationMap.forEach { date, item ->
                        if (item.maxDuration != 0) {
                            durationDataMap[date] = item
                        }
                    }
                    if (!durationDataMap.isEmpty()) {
                        // Sorted by the same numeric yyyyMMdd rule as the weight section.
                        val dateList = durationDataMap.keys.toList().sortedBy { date -> date.toIntOrNull() }
                        val logList = ArrayList<kotlin.Pair<String, String>>()
                        val graphList = ArrayList<GraphEntryModel>()
                        dateList.forEach { date ->
                            val dateValue =
                                DateHelper.formatDate("yyyyMMdd", "dd MMM yyyy", date) ?: ""
                            // maxDuration is widened to Double for the shared helpers; getLogValue
                            // rounds it back to an Int for the min/sec text.
                            logList.add(
                                kotlin.Pair(
                                    dateValue, getLogValue(
                                        (durationDataMap[date]?.maxDuration?.toDouble()
                                            ?: 0.0), ExerciseType.DURATION
                                    )
                                )
                            )
                            graphList.add(
                                GraphEntryModel(
                                    date, getGraphValue(
                                        (durationDataMap[date]?.maxDuration?.toDouble()
                                            ?: 0.0), ExerciseType.DURATION
                                    )
                                )
                            )
                        }
                        mExerciseTypeLogList[ExerciseType.DURATION.value] = logList
                        mExerciseTypeGraphModel[ExerciseType.DURATION.value] =
                            kotlin.Pair(graphList, 0)
                    }
                }
                exerciseData.reps?.let { repsMap ->
                    val repsDataMap =
                        LinkedHashMap<String, ExerciseMax>()
                    // Drops entries whose maxReps is 0.
                    repsMap.forEach { date, item ->
                        if (item.maxReps != 0) {
                            repsDataMap[date] = item
                        }
                    }
                    if (!repsDataMap.isEmpty()) {
                        // Sorted by the same numeric yyyyMMdd rule as the weight section.
                        val dateList = repsDataMap.keys.toList().sortedBy { date -> date.toIntOrNull() }
                        val logList = ArrayList<kotlin.Pair<String, String>>()
                        val graphList = ArrayList<GraphEntryModel>()
                        dateList.forEach { date ->
                            val dateValue =
                                DateHelper.formatDate("yyyyMMdd", "dd MMM yyyy", date) ?: ""
                            // getLogValue truncates the value back to an Int before adding the
                            // reps label.
                            logList.add(
                                kotlin.Pair(
                                    dateValue, getLogValue(
                                        (repsDataMap[date]?.maxReps?.toDouble()
                                            ?: 0.0), ExerciseType.REPS
                                    )
                                )
                            )
                            graphList.add(
                                GraphEntryModel(
                                    date, getGraphValue(
                                        (repsDataMap[date]?.maxReps?.toDouble()
                                            ?: 0.0), ExerciseType.REPS
                                    )
                                )
                            )
                        }
                        mExerciseTypeLogList[ExerciseType.REPS.value] = logList
                        mExerciseTypeGraphModel[ExerciseType.REPS.value] =
                            kotlin.Pair(graphList, 0)
                    }
                }
                // Posted once after all three sections, listing only the types that kept data.
                postTabs()
            }
        }
    }

    /**
     * If the current type has no cached data, this posts an empty list and (emptyList, 0) so the
     * previous type's values are replaced.
     */
    private fun postTypeData() {
        // postValue allows calls from any thread; values posted in quick succession may be merged
        // into one delivery.
        mExerciseLogListLive.postValue(
            (Event(
                mExerciseTypeLogList[mLogType] ?: ArrayList()
            ))
        )
        mExerciseGraphModelLive.postValue(
            (Event(
                mExerciseTypeGraphModel[mLogType] ?: Pair(emptyList(),0)
            ))
        )
    }

    private fun loadGraphHeaderData(type: String) {
        // Any type string that matches none of the three values yields null, and no header is
        // posted.
        val headerModel = if (type == ExerciseType.DURATION.value) {
            getDurationHeaderData()
        } else if (type == ExerciseType.REPS.value) {
            getRepsHeaderData()
        } else if (type == ExerciseType.REPS_W_WEIGHT.value) {
            getWeightHeaderData()
        } else null
        // Wrapped in Event, so the header is handed out once per post.
        headerModel?.let { model ->
            mGraphHeader.postValue(Event(model))
        }
    }

    /**
     * Reads the duration entry from the cell's typeValue: startValue is (date, ExerciseMax?) and
     * endValue is an optional pair of the same shape.
     */
    private fun getDurationHeaderData(): kotlin.Pair<GraphHeaderModel, Boolean?> {
        mExerciseCell?.let { cell ->
            cell.exercise?.typeValue?.get(ExerciseType.DURATION.value)?.let { valueItem ->
                return if (valueItem.startValue.second == null && valueItem.endValue == null) {
                    // With neither a start maximum nor an end value, this returns a placeholder
                    // holding just the seconds label, empty fields and no direction.
                    kotlin.Pair(
                        GraphHeaderModel(
                            " -  " + app.resources.getString(R.string.ex_sec), "", "", ""
                        ), null
                    )
                } else {
                    // Shows the latest value and its date.
                    val valueSpan = getValueSpan(
                        kotlin.Pair(
                            ExerciseType.DURATION.value,
                            valueItem
                        )
                    )
                    // Shows the change, its day span and the direction.
                    val changeVale = getChangeInValueSpan(
                        kotlin.Pair(
                            ExerciseType.DURATION.value,
                            valueItem
                        )
                    )
                    // The Boolean is true for an increase, false for a decrease and null when the
                    // values are equal or there is no end value.
                    kotlin.Pair(
                        GraphHeaderModel(
                            valueSpan.first, valueSpan.second,
                            changeVale.first, changeVale.second
                        ), changeVale.third
                    )
                }
            }
        }
        // Used when there is no cell or no duration entry in typeValue.
        return kotlin.Pair(GraphHeaderModel(" -  " + app.resources.getString(R.string.ex_sec), "", "", ""), null)
    }

    /**
     * Same steps as getDurationHeaderData, but for the reps entry and the reps label.
     */
    private fun getRepsHeaderData(): kotlin.Pair<GraphHeaderModel, Boolean?> {
        mExerciseCell?.let { cell ->
            cell.exercise?.typeValue?.get(ExerciseType.REPS.value)?.let { valueItem ->
                return if (valueItem.startValue.second == null && valueItem.endValue == null) {
                    kotlin.Pair(
                        GraphHeaderModel(
                            " -  " + app.resources.getString(R.string.ex_reps), "", "", ""
                        ), null
                    )
                } else {
                    val valueSpan =
                        getValueSpan(
                            kotlin.Pair(
                                ExerciseType.REPS.value,
                                valueItem
                            )
                        )
                    val changeVale = getChangeInValueSpan(
                        kotlin.Pair(
                            ExerciseType.REPS.value,
                            valueItem
                        )
                    )
                    kotlin.Pair(
                        GraphHeaderModel(
                            valueSpan.first,
                            valueSpan.second,
                            changeVale.first,
                            changeVale.second
                        ), changeVale.third
                    )
                }
            }
        }
        return kotlin.Pair(GraphHeaderModel(" -  " + app.resources.getString(R.string.ex_reps), "", "", ""), null)
    }

    /**
     * Same steps as getDurationHeaderData, but for the weight entry and the weight label.
     */
    private fun getWeightHeaderData(): kotlin.Pair<GraphHeaderModel, Boolean?> {
        mExerciseCell?.let { cell ->
            cell.exercise?.typeValue?.get(ExerciseType.REPS_W_WEIGHT.value)?.let { valueItem ->
                return if (valueItem.startValue.second == null && valueItem.endValue == null) {
                    kotlin.Pair(
                        GraphHeaderModel(
                            " -  " + app.resources.getString(R.string.ex_tab_weight), "", "", ""
                        ), null
                    )
                } else {
                    val valueSpan =
                        getValueSpan(
                            kotlin.Pair(
                                ExerciseType.REPS_W_WEIGHT.value,
                                valueItem
                            )
                        )
                    val changeVale = getChangeInValueSpan(
                        kotlin.Pair(
                            ExerciseType.REPS_W_WEIGHT.value,
                            valueItem
                        )
                    )
                    kotlin.Pair(
                        GraphHeaderModel(
                            valueSpan.first,
                            valueSpan.second,
                            changeVale.first,
                            changeVale.second
                        ), changeVale.third
                    )
                }
            }
        }
        return kotlin.Pair(
            GraphHeaderModel(" -  " + app.resources.getString(R.string.ex_tab_weight), "", "", ""),
            null
        )
    }

    /**
     * Returns (absolute change text, day span text, direction) for the given type key and value
     * model.
     */
    private fun getChangeInValueSpan(item: kotlin.Pair<String, ProgressionExerciseValueModel>):
            Triple<String, String, Boolean?> {

        // Without an end value there is nothing to compare, so this falls through to empty strings
        // and a null direction.
        item.second.endValue?.let {
            // The cast requires startValue.second to be an ExerciseMax whenever endValue is
            // present.
            val startValue = item.second.startValue.second as ExerciseMax
            val endValue = item.second.endValue?.second as ExerciseMax
            val valueSpan: CharSequence
            val startWeight: Double
            val endWeight: Double
            if (item.first == ExerciseType.REPS_W_WEIGHT.value) {
                // Both weights are converted to the user's unit before subtracting, so the
                // difference and direction match the displayed unit.
                startWeight = startValue.maxWeight.localUnit(
                    "weight"
                )
                endWeight = endValue.maxWeight.localUnit(
                    "weight"
                )
                val units = localUnit("weight")
                // For example, start 40 and end 45.5 give abs 5.5, formatted by
                // toDecimalOrIntString(1) with the unit, and the direction is true.
                valueSpan = TextUtils.concat(
                    abs(endWeight - startWeight).toDecimalOrIntString(1)
                    , " ",
                    units
                )
            } else if (item.first == ExerciseType.REPS.value) {
                startWeight = startValue.maxReps.toDouble()
                endWeight = endValue.maxReps.toDouble()
                val units = app.resources.getString(R.string.ex_reps)
                valueSpan =
                    TextUtils.concat(
                        abs(endWeight - startWeight).toDecimalOrIntString(1),
                        " ",
                        units
                    )
            } else {
                // The duration difference is truncated with toInt before getProgressMinSecString
                // formats it.
                startWeight = startValue.maxDuration.toDouble()
                endWeight = endValue.maxDuration.toDouble()
                valueSpan =
                    TextUtils.concat(
                        ProgressUtils.getProgressMinSecString(
                            abs(endWeight - startWeight).toInt()
                        ), ""
                    )
            }
            // Passes the end date first and the start date second, both parsed as yyyyMMdd.
            val days = DateHelper.getDaysDifference(
                item.second.endValue?.first,
                item.second.startValue.first, "yyyyMMdd"
            )
            val durationString = ProgressUtils.getProgressionDayDurationValue(days)
            // Equal values give a null direction; for example, 30 reps at both ends shows "0 <reps
            // label>" with null.
            return Triple(
                valueSpan.toString(), durationString,
                if (endWeight != startWeight) endWeight > startWeight else null
            )
        }
        return Triple("", "", null)
    }

    private fun getValueSpan(item: kotlin.Pair<String, ProgressionExerciseValueModel>): kotlin.Pair<String, String> {
        // Prefers the end value and falls back to the start value, so the header shows the most
        // recent maximum.
        val valueItem =
            item.second.endValue?.let { item.second.endValue?.second as ExerciseMax } ?: (item.second.startValue.second as ExerciseMax)
        // Takes the date from the same pair as the value, so the value and date always describe
        // the same entry.
        val dataValue =
            item.second.endValue?.let { item.second.endValue?.first as String } ?: item.second.startValue.first
        // The date falls back to "" when formatting fails.
        val date: String? =
            DateHelper.formatDate("yyyyMMdd", "dd MMM yyyy", dataValue) ?: ""
        val value: String
        var units = ""
        if (item.first == ExerciseType.REPS_W_WEIGHT.value) {
            value = valueItem.maxWeight.localUnit(
                "weight"
            ).toDecimalOrIntString(1)
            units = localUnit("weight")
        } else if (item.first == ExerciseType.REPS.value) {
            value = valueItem.maxReps.toString()
            units = app.resources.getString(R.string.ex_reps)
        } else {
            // Duration keeps units empty, so the concatenated text ends with the " " separator.
            value = ProgressUtils.getProgressMinSecString(valueItem.maxDuration)
        }
        return kotlin.Pair(TextUtils.concat(value, " ", units).toString(), date ?: "")
    }

    //Post the logged exercise types as the list of tabs.
    private fun postTabs() {
        val list = ArrayList<String>()
        // Keys come in HashMap iteration order, not in the order the types were added.
        mExerciseTypeLogList.keys.forEach { key ->
            list.add(key)
        }
        mTabList.postValue((Event(list)))
    }

    //return formatted string to display the reps, duration or weight value according to the type
    private fun getLogValue(value: Double, type: ExerciseType): String {
        return when (type) {
            // Any fraction is dropped by toInt.
            ExerciseType.REPS -> value.toInt().toString() + " " + app.resources.getString(R.string.ex_reps)
            // Non-positive durations show "0" followed by the min label and a trailing space.
            ExerciseType.DURATION -> if (value > 0) ProgressUtils.getProgressMinSecString(value.roundToInt()) else "0 ${app.getString(
                R.string.min
            )} "
            // Converts to the user's unit, formats it with toDecimalOrIntString(1) and appends the
            // unit label.
            ExerciseType.REPS_W_WEIGHT -> value.localUnit("weight").toDecimalOrIntString(
                1
            ) + " " + localUnit("weight")
        }
    }

    //return the value to plot in the graph, with weight converted
    // to the user's current unit
    private fun getGraphValue(value: Double, type: ExerciseType): Double {
        return when (type) {
            // Reps and durations are plotted unchanged.
            ExerciseType.REPS, ExerciseType.DURATION -> value
            // Weight is converted so the plotted points match the unit used in the log rows and
            // header.
            ExerciseType.REPS_W_WEIGHT -> value.localUnit("weight")
        }
    }
}
