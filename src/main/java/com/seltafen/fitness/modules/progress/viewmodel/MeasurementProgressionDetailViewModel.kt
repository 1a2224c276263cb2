/*
 * Builds the progress-detail data for one measurement type chosen by display name. Selecting a
 * type starts a chain: the active plan's LiveData is observed, and each successful emission starts
 * observing the measurement aggregates. Each successful aggregate emission groups the stored
 * values by measurement key and rebuilds one progression model per local measurable. It then posts
 * log rows, graph points with a goal value and a header summary for the selected type. The chain
 * only runs while the UI observes mPlanLive and mMeasurementLogListLive, because MediatorLiveData
 * only listens to its sources while it has active observers.
 */
package com.seltafen.fitness.modules.progress.viewmodel

import android.app.Application
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.modules.checkin.utils.MeasurementUnitUtils
import com.seltafen.fitness.modules.progress.ProgressUtils
import com.seltafen.fitness.modules.progress.cell.GraphLogCell
import com.seltafen.fitness.modules.progress.model.GraphEntryModel
import com.seltafen.fitness.modules.progress.model.GraphHeaderModel
import com.seltafen.fitness.modules.progress.model.ProgressionMeasurementModel
import com.seltafen.fitness.modules.progress.model.ProgressionValueModel
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.extension.toDecimalOrIntString
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.BaseAggregateWrap
import com.seltafen.repository.components.MeasurementAggregateWrap
import com.seltafen.repository.components.PlanWrap
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.UserRepository
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class MeasurementProgressionDetailViewModel(val app: Application) : BaseScopeViewModel(app) {

    /**
     * Holds a display name, not a storage key; it is matched against displayName and
     * ProgressionMeasurementModel.name.
     */
    private var mSelectedMeasurementKey: String = ""
    /**
     * The list given to setMeasurement is kept as the same object, so rebuilding it in
     * getMeasurementData also changes the caller's list.
     */
    private var mMeasurementProgressionModelList: MutableList<ProgressionMeasurementModel> =
        mutableListOf()
    val mPlanLive = MediatorLiveData<PlanWrap?>()
    /**
     * A reused buffer that is cleared on every aggregate emission; this same instance is what gets
     * posted to mMeasurementLogListLive.
     */
    private val mMeasurementLogList: MutableList<GraphLogCell> = mutableListOf()
    val mMeasurementLogListLive = MediatorLiveData<List<GraphLogCell>?>()
    /**
     * The Triple carries the header, the direction verdict (null when unknown or unchanged) and
     * whether the rounded end value is above the rounded start value.
     */
    val mHeaderModelLive =
        MutableLiveData<Event<Triple<GraphHeaderModel, Boolean?, Boolean>>>()


    /**
     * A reused buffer, cleared and refilled together with mMeasurementLogList, so both hold the
     * same dates in the same order.
     */
    private var mGraphModel: MutableList<GraphEntryModel> = mutableListOf()
    /**
     * Pairs the graph points with the goal in local units; the goal is 0.0 when the selected type
     * has no target.
     */
    val mGraphModelLive = MutableLiveData<Pair<List<GraphEntryModel>, Double>>()


    /**
     * An empty list is ignored entirely, which keeps the previous state and starts no observation.
     */
    fun setMeasurement(list: MutableList<ProgressionMeasurementModel>, measurementKey: String?) {
        if (list.isEmpty())
            return

        mMeasurementProgressionModelList = list
        changeSelectedMeasurementType(measurementKey)
    }

    fun changeSelectedMeasurementType(measurementKey: String?) {
        // A null key falls back to the first model's name, which needs the stored list to be
        // non-empty.
        mSelectedMeasurementKey = measurementKey ?: mMeasurementProgressionModelList[0].name

        // Every selection change re-registers the plan source, which leads to a full rebuild for
        // the new key.
        observePlanLiveData()
    }

    /**
     * Posts a summary for one model: the latest value, its date, the change against the target,
     * and the time span between the first and last entries.
     */
    private fun getHeaderData(progressionMeasurementModel: ProgressionMeasurementModel?) {
        // No model matched the selected name, so a placeholder header with no direction is posted.
        if (progressionMeasurementModel == null) {
            mHeaderModelLive.postValue(
                Event(
                    Triple(
                        GraphHeaderModel(
                            " - ",
                            "",
                            "",
                            ""
                        ), null, false
                    )
                )
            )
            return
        }
        // The type has no recorded values, but the header still reports whether a non-zero target
        // exists.
        if (progressionMeasurementModel.startValue == null && progressionMeasurementModel.endValue == null) {
            val headerModel = GraphHeaderModel(
                " - ",
                "",
                "",
                "",
                progressionMeasurementModel.target != null && progressionMeasurementModel.target != 0.0
            )


            mHeaderModelLive.postValue(
                Event(
                    Triple(headerModel, null, false)
                )
            )

        } else {
            // Start, end and target are converted to local units, formatted to one decimal and
            // parsed back, so the differences are computed from the same figures the user sees.
            val startValue =
                progressionMeasurementModel.startValue?.value?.localUnit(progressionMeasurementModel.unitType)
                    ?.toDecimalOrIntString(1)?.toDoubleOrNull()
            val endValue =
                progressionMeasurementModel.endValue?.value?.localUnit(progressionMeasurementModel.unitType)
                    ?.toDecimalOrIntString(1)?.toDoubleOrNull()
            val targetValue =
                progressionMeasurementModel.target?.takeIf { it != 0.0 }?.localUnit(progressionMeasurementModel.unitType)
                    ?.toDecimalOrIntString(1)?.toDoubleOrNull()
            // A type with a single entry has only a start value, so the latest value and date come
            // from that entry.
            val endMeasurementValue = progressionMeasurementModel.endValue
                ?: progressionMeasurementModel.startValue
            val latestValue = getLogValueForMeasurement(
                endMeasurementValue?.value ?: 0.0,
                progressionMeasurementModel.unitType
            )

            val date = DateHelper.formatDate(
                "yyyyMMdd",
                "dd MMM yyyy",
                endMeasurementValue?.date
            ).orEmpty()
            // A single entry has no change to show, so the difference text and the duration stay
            // empty.
            val diffValue = if (progressionMeasurementModel.endValue == null) {
                ""
            } else {
                // The difference is absolute, so the direction is carried only by the Triple
                // flags. For example, start 80, end 77.5 and target 75 give diff 2.5 and
                // targetDiff 5, shown as "2.5 / 5" followed by the unit.
                val diff = abs((endValue ?: 0.0) - (startValue ?: 0.0)).toDecimalOrIntString(1)
                // the target part is hidden when the change is known to be negative
                val targetDiff = (if (targetValue != null && progressionMeasurementModel.startValue != null) {
                    abs((targetValue) - (startValue ?: 0.0))
                } else {
                    // The target part is also omitted when targetDiff is 0, meaning the start
                    // already equals the target.
                    null
                })?.takeIf { progressionMeasurementModel.isPositiveChange != false }
                localUnit(progressionMeasurementModel.unitType).let { unitValue ->
                    " $diff ${if (targetDiff != null && targetDiff != 0.0) "/ ${targetDiff.toDecimalOrIntString(1)} " else ""}$unitValue"
                }
            }

            val duration = if (progressionMeasurementModel.endValue == null) {
                ""
            } else {
                // The day count between the start and end dates, both parsed as yyyyMMdd, is
                // turned into display text by ProgressUtils.
                ProgressUtils.getProgressionDayDurationValue(
                    (DateHelper.getDaysDifference(
                        progressionMeasurementModel.endValue?.date,
                        progressionMeasurementModel.startValue?.date,
                        "yyyyMMdd"
                    ))
                )
            }

            val headerModel = GraphHeaderModel(
                latestValue, date,
                diffValue, duration,
                progressionMeasurementModel.target != null && progressionMeasurementModel.target != 0.0
            )
            // Missing rounded values count as 0.0 in the "went up" flag, and equal values give
            // false.
            mHeaderModelLive.postValue(
                Event(
                    Triple(
                        headerModel,
                        progressionMeasurementModel.isPositiveChange,
                        (endValue ?: 0.0) > (startValue ?: 0.0)
                    )
                )
            )
        }
    }

    /**
     * Removing the source before adding it keeps one registration per LiveData instance.
     * MediatorLiveData rejects the same source added again with a different observer. Nothing is
     * ever posted to mPlanLive itself; it exists only to drive the chain.
     */
    private fun observePlanLiveData() {

        // When there is no active plan LiveData, nothing is loaded and no data is posted.
        PlanRepository.activePlan()?.let { liveData ->
            mPlanLive.removeSource(liveData)

            mPlanLive.addSource(
                liveData
            ) { resource ->
                if (resource.isSuccessful) {

                    loadMeasurementAggregate()
                }
            }
        }
    }

    private fun loadMeasurementAggregate() {

        // Handles the same re-registration as the plan source; failed resources are ignored, so
        // the previous posted data stays.
        val liveData = AggregateRepository.observeMeasurements()

        mMeasurementLogListLive.removeSource(liveData)


        mMeasurementLogListLive.addSource(liveData) { resource ->
            if (resource.isSuccessful) {
                getMeasurementData(resource.data())
            }
        }
    }

    /**
     * Rebuilds all derived state from one aggregate snapshot. The top-level keys act as date
     * strings, and each maps measurement keys to raw values.
     */
    private fun getMeasurementData(measurementAggregateWrap: BaseAggregateWrap) {
        mMeasurementLogList.clear()
        mGraphModel.clear()

        // Refreshes the user's unit mapping before the measurables are read, so later conversions
        // use the current settings.
        UserRepository.currentUser?.let {
            MeasurementUnitUtils.updateSortedMap(it.user)
        }
        val localMeasurements =
            MeasurementUnitUtils.getMeasurable()
        // The selected measurable is found by display name; when nothing matches, the log and
        // graph stay empty.
        val measurementModel =
            localMeasurements.firstOrNull { submission -> submission.displayName == mSelectedMeasurementKey }


        // Inverts the aggregate into measurement key → (date → value). For example,
        // {d1:{weight:80, waist:0}} becomes {weight:{d1:80}}.
        val map = HashMap<String, HashMap<String, Any>>()

        val measurementAggregate = measurementAggregateWrap as? MeasurementAggregateWrap

        // Sorting by toIntOrNull orders yyyyMMdd keys chronologically, and non-numeric keys sort
        // first as null. Values that parse to exactly 0.0 are skipped, while non-numeric values
        // pass the check.
        measurementAggregate?.measurementAggregate?.keys?.toList()
            ?.sortedBy { s -> s.toIntOrNull() }
            ?.forEach { s ->
                (measurementAggregate.measurementAggregate[s] as? HashMap<String, Any>)?.keys?.forEach { key ->
                    (measurementAggregate.measurementAggregate[s] as? HashMap<String, Any>)?.get(
                        key
                    )?.let { value ->
                        if (value.toString().toDoubleOrNull() != 0.0) {
                            // The first value seen for a key creates its inner map; later dates
                            // are added to it.
                            if (map[key] == null) {
                                // when hashmap for key not exist
                                map[key] = hashMapOf(Pair(s, value))
                            } else {
                                map[key]?.put(
                                    s,
                                    value
                                )
                            }
                        }
                    }

                }
            }

        // Cleared here because the list is rebuilt from scratch with one entry per local
        // measurable, in getMeasurable order.
        mMeasurementProgressionModelList.clear()

        localMeasurements.forEach { measurementModel1 ->
            if (map[measurementModel1.firestoreKey] != null) {
                val sortedMap = map[measurementModel1.firestoreKey] ?: hashMapOf()
                // HashMap keys have no order, so the dates are sorted again; first is the earliest
                // entry and last is the latest.
                val sortedList = sortedMap.keys.toList().sortedBy { s -> s.toIntOrNull() }
                val isMeasurementHasMultipleValue = sortedList.size > 1
                val startValue = ProgressionValueModel(
                    sortedList.first(),
                    sortedMap[sortedList.first()].toString().toDoubleOrNull() ?: 0.0
                )
                // An end value exists only with two or more dates; with one date, that value is
                // only the start.
                val endMeasurementValue = if (isMeasurementHasMultipleValue) {
                    sortedList.last().let { date ->
                        ProgressionValueModel(
                            date,
                            sortedMap[date].toString().toDoubleOrNull() ?: 0.0
                        )
                    }
                } else {
                    null
                }

                // Decides whether the change moves the right way. With a target, it checks where
                // the target sits. Example: target 75, start 80, end 78 puts the target at or
                // below both values, so true because 78 < 80. A target of 79 lies between them, so
                // false. Without a target, any rise counts as positive. Equal start and end give
                // null.
                val isPositiveChangeMeasurement =
                    if (isMeasurementHasMultipleValue) {
                        if (measurementModel1.target != null && measurementModel1.target != 0.0) {
                            // Multiple values guarantee a non-null end here, so the null branch is
                            // never taken.
                            if (endMeasurementValue != null) {
                                // The target is at or above both values, so an increase is the
                                // positive direction.
                                if (measurementModel1.target == max(
                                        measurementModel1.target ?: 0.0,
                                        max(startValue.value, endMeasurementValue.value)
                                    )
                                ) {
                                    if (endMeasurementValue.value != startValue.value) {
                                        endMeasurementValue.value > startValue.value
                                    } else {
                                        null
                                    }
                                } else if (measurementModel1.target == min(
                                        measurementModel1.target ?: 0.0,
                                        min(startValue.value, endMeasurementValue.value)
                                    )
                                ) {
                                    if (endMeasurementValue.value != startValue.value) {
                                        endMeasurementValue.value < startValue.value
                                    } else {
                                        null
                                    }
                                } else
                                    false

                            } else
                                null
                        } else if ((endMeasurementValue?.value ?: 0.0) != startValue.value) {
                            (endMeasurementValue?.value ?: 0.0) > startValue.value
                        } else {
                            null
                        }
                    } else {
                        null
                    }

                // Arguments are positional: key, name, start, end, direction, target, unit type.
                mMeasurementProgressionModelList.add(
                    ProgressionMeasurementModel(
                        measurementModel1.firestoreKey,
                        measurementModel1.displayName ?: " - ",
                        startValue,
                        endMeasurementValue,
                        isPositiveChangeMeasurement,
                        measurementModel1.target,
                        measurementModel1.unitType.value
                    )
                )

            } else {
                // A type with no recorded values still gets a model, so the header can show a
                // placeholder and the target flag.
                mMeasurementProgressionModelList.add(
                    ProgressionMeasurementModel(
                        measurementModel1.firestoreKey,
                        measurementModel1.displayName ?: " - ",
                        null,
                        null,
                        null,
                        measurementModel1.target,
                        measurementModel1.unitType.value
                    )
                )
            }
        }

        // The log and graph cover only the selected type, and the goal is that type's target
        // converted like a value.
        val targetValue = measurementModel?.target
        measurementModel?.let {

            // Uses the same date sort and zero filter as the map above, so each log row matches a
            // graph point at the same index.
            measurementAggregate?.measurementAggregate?.keys?.toList()
                ?.sortedBy { s -> s.toIntOrNull() }
                ?.forEach { s ->
                    (measurementAggregate.measurementAggregate[s] as? HashMap<String, Any>)?.get(
                        measurementModel.firestoreKey
                    )?.let { value ->
                        if (value.toString().toDoubleOrNull() != 0.0) {
                            mMeasurementLogList.add(

                                GraphLogCell(
                                    DateHelper.formatDate(
                                        "yyyyMMdd",
                                        "dd MMM yyyy",
                                        s
                                    ).orEmpty(),
                                    getLogValueForMeasurement(value, measurementModel.unitType.value)
                                )

                            )
                            // Graph values use getGraphValueForMeasurement, which leaves
                            // percentage, none and unknown types unconverted, unlike the log text.
                            mGraphModel.add(
                                GraphEntryModel(
                                    s,
                                    getGraphValueForMeasurement(
                                        value,
                                        measurementModel.unitType.value
                                    )
                                )
                            )

                        }
                    }
                }
        }


        // Posts the reused buffer itself, so the next emission clears the list that observers are
        // holding.
        mMeasurementLogListLive.postValue(mMeasurementLogList)
        mGraphModelLive.postValue(
            Pair(
                mGraphModel, getGoalValueForMeasurement(
                    targetValue ?: 0.0,
                    measurementModel?.unitType?.value
                )
            )
        )
        // Looked up in the freshly rebuilt list; a null result produces the placeholder header.
        val progressionValueModel =
            mMeasurementProgressionModelList.firstOrNull { submission -> submission.name == measurementModel?.displayName }
        getHeaderData(progressionValueModel)


    }

    /**
     * Converts to local units, formats to one decimal and appends the unit label for each known
     * type except "none". An unparseable value or unknown type gives " - ".
     */
    private fun getLogValueForMeasurement(measurementValue: Any, measurementType: String?): String {
        val measurementDoubleValue = measurementValue.toString().toDoubleOrNull()
        val measurementValueWithUnit: String = measurementDoubleValue?.let { doubleValue ->
            when (measurementType) {
                "cholesterol" -> "${
                    doubleValue.localUnit(
                        "cholesterol"
                    ).toDecimalOrIntString(1)
                } ${localUnit("cholesterol")}"
                "length" -> "${
                    doubleValue.localUnit(
                        "length"
                    ).toDecimalOrIntString(1)
                } ${localUnit("length")}"
                "percentage" -> "${
                    doubleValue.localUnit(
                        "percentage"
                    ).toDecimalOrIntString(1)
                } ${localUnit("percentage")}"
                "weight" -> "${
                    doubleValue.localUnit(
                        "weight"
                    ).toDecimalOrIntString(1)
                } ${localUnit("weight")}"
                "none" -> doubleValue.localUnit(
                    "none"
                ).toDecimalOrIntString(1)
                "water" -> "${
                    doubleValue.localUnit(
                        "water"
                    ).toDecimalOrIntString(1)
                } ${localUnit("water")}"
                "distance" -> "${
                    doubleValue.localUnit(
                        "distance"
                    ).toDecimalOrIntString(1)
                } ${localUnit("distance")}"
                "blood_pressure" -> "${
                    doubleValue.localUnit(
                        "blood_pressure"
                    ).toDecimalOrIntString(1)
                } ${localUnit("blood_pressure")}"
                "meal_volume" -> "${
                    doubleValue.localUnit(
                        "meal_volume"
                    ).toDecimalOrIntString(1)
                } ${localUnit("meal_volume")}"
                "meal_weight" -> "${
                    doubleValue.localUnit(
                        "meal_weight"
                    ).toDecimalOrIntString(1)
                } ${localUnit("meal_weight")}"
                else -> " - "
            }
        } ?: " - "
        return measurementValueWithUnit

    }

    /**
     * Gives 0.0 for unknown types or unparseable input; otherwise it returns the value in local
     * units.
     */
    private fun getGoalValueForMeasurement(measurementValue: Any, measurementType: String?): Double {
        val measurementDoubleValue = measurementValue.toString().toDoubleOrNull()
        return measurementDoubleValue?.run {
            when (measurementType) {
                "cholesterol" -> this.localUnit("cholesterol")
                "length" -> this.localUnit("length")
                "percentage" -> this.localUnit("percentage")
                "weight" -> this.localUnit("weight")
                "none" -> this.localUnit("none")
                "water" -> this.localUnit("water")
                "distance" -> this.localUnit("distance")
                "blood_pressure" -> this.localUnit("blood_pressure")
                "meal_volume" -> this.localUnit("meal_volume")
                "meal_weight" -> this.localUnit("meal_weight")
                else -> 0.0
            }
        } ?: 0.0
    }

    /**
     * Every known type except percentage and none is converted. Unknown types pass through raw,
     * and only unparseable input becomes 0.0.
     */
    private fun getGraphValueForMeasurement(measurementValue: Any, measurementType: String?): Double {
        val measurementDoubleValue = measurementValue.toString().toDoubleOrNull()
        return measurementDoubleValue?.run {
            when (measurementType) {
                "cholesterol" -> this.localUnit("cholesterol")
                "length" -> this.localUnit("length")
                "percentage" -> this
                "weight" -> this.localUnit("weight")
                "none" -> this
                "water" -> this.localUnit("water")
                "distance" -> this.localUnit("distance")
                "blood_pressure" -> this.localUnit("blood_pressure")
                "meal_volume" -> this.localUnit("meal_volume")
                "meal_weight" -> this.localUnit("meal_weight")
                else -> this
            }
        } ?: 0.0
    }

    /**
     * Returns null when the selected display name is not present in the current list.
     */
    fun getSelectedMeasurementKey() =
        mMeasurementProgressionModelList.firstOrNull { submission -> submission.name == mSelectedMeasurementKey }?.firestoreKey

    /**
     * Returns a new mutable copy on each call, so changing it leaves ProgressUtils' list as it is.
     */
    fun getMeasurementSpinnerList(): MutableList<String> {
        return ProgressUtils.getSpinnerList().toMutableList()
    }

}
