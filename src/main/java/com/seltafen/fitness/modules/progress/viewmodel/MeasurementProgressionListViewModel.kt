/*
 * Builds the rows for a body-measurement progress list and publishes them through LiveData.
 * observePlanLiveData starts the chain. Each successful plan emission subscribes to the
 * measurement aggregate, and each successful aggregate emission runs getMeasurementData. That
 * method regroups the aggregate by measurement key and takes the first and last entries, in
 * numeric key order, as the initial and current values. It then works out a direction flag against
 * the model's target. mMeasurementList and mMeasurementCellList are cleared and rebuilt on every
 * run, and the result is posted as an Event of cells.
 */
package com.seltafen.fitness.modules.progress.viewmodel

import android.app.Application

import androidx.lifecycle.MediatorLiveData

import com.seltafen.fitness.modules.checkin.utils.MeasurementUnitUtils
import com.seltafen.fitness.modules.progress.cell.ProgressionMeasurementCell
import com.seltafen.fitness.modules.progress.model.ProgressionMeasurementModel
import com.seltafen.fitness.modules.progress.model.ProgressionValueModel
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.BaseAggregateWrap
import com.seltafen.repository.components.MeasurementAggregateWrap
import com.seltafen.repository.components.PlanWrap
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.UserRepository

import kotlin.math.max
import kotlin.math.min

class MeasurementProgressionListViewModel(val app: Application) :
    BaseScopeViewModel(app) {
    val mPlanLive = MediatorLiveData<PlanWrap?>()

    /**
     * Regrouped data as measurement key to (outer aggregate key to value), with zero values left
     * out.
     */
    private val mMeasurementList: HashMap<String, HashMap<String, Any?>> = HashMap()
    /**
     * Public but cleared at the start of every getMeasurementData, so anyone holding this list
     * sees its contents replaced.
     */
    val mMeasurementCellList: MutableList<ProgressionMeasurementModel> = ArrayList()
    val mMeasurementListLive = MediatorLiveData<Event<List<ProgressionMeasurementCell>>>()

    fun observePlanLiveData() {
        val plan = PlanRepository.activePlan()
        // With no active plan, null is passed on as the aggregate, so the measurable loop is
        // skipped and an empty cell list is posted.
        if (plan == null) {
            mPlanLive.postValue(null)
            getMeasurementData(null)
            return
        }

        // MediatorLiveData throws if the same source is added again with a different observer, so
        // the source is removed first when activePlan returns the same instance.
        mPlanLive.removeSource(plan)
        mPlanLive.addSource(plan) { resource ->
            if (resource.isSuccessful()) {
                // The aggregate is re-subscribed on every successful plan emission.
                loadMeasurementAggregate()
                mPlanLive.postValue(resource.data())
            } else {
                mPlanLive.postValue(null)
            }
        }
    }

    private fun loadMeasurementAggregate() {
        val measurementAggregate = AggregateRepository.observeMeasurements()

        // Same remove-then-add pattern as for the plan, so repeated calls keep a single observer
        // on this source.
        mMeasurementListLive.removeSource(measurementAggregate)
        mMeasurementListLive.addSource(measurementAggregate) { option ->
            if (option.isSuccessful()) {
                getMeasurementData(option.data())
            } else {
                mMeasurementListLive.postValue(Event(listOf()))
                checkMeasurementTargetValues()
            }
        }
    }

    private fun checkMeasurementTargetValues() {

    }

    private fun getMeasurementData(measurementAggregate: BaseAggregateWrap?) {
        mMeasurementList.clear()
        mMeasurementCellList.clear()

        UserRepository.getCurrentUser()?.let {
            MeasurementUnitUtils.updateSortedMap(it.user)
        }
        val measurable = MeasurementUnitUtils.getMeasurable()

        checkMeasurementTargetValues()
        val data = measurementAggregate as? MeasurementAggregateWrap
        // Outer keys are sorted by their integer value, and keys that don't parse map to null and
        // sort first.
        data?.measurementAggregate?.keys?.sortedBy { it.toIntOrNull() }?.forEach { outerKey ->
            val hashMap =
                data.measurementAggregate[outerKey] as HashMap<String, Any?>? ?: return@forEach
            hashMap.keys.forEach innerLoop@{ innerKey ->
                val value =
                    (data.measurementAggregate[outerKey] as HashMap<String, Any?>?)?.get(
                        innerKey
                    )
                        ?: return@innerLoop
                // Values whose text parses to 0.0 are dropped, for example "0", while "72.5" and
                // non-numeric values are kept because null != 0.0.
                if (value.toString().toDoubleOrNull() != 0.0) {
                    if (mMeasurementList[innerKey] == null) {
                        val map = HashMap<String, Any?>()
                        map[outerKey] = value
                        mMeasurementList[innerKey] = map
                    } else {
                        mMeasurementList[innerKey]?.set(outerKey, value)
                    }
                }
            }
        }

        // A null or non-measurement aggregate produces no cells, so an empty list is posted.
        if (data != null) {
            measurable.forEach { model ->
                if (mMeasurementList[model.firestoreKey] != null) {
                    // Any entry in mMeasurementList was created holding at least one value, so
                    // first() and last() below cannot fail on an empty list.
                    val hashMap = mMeasurementList[model.firestoreKey] ?: hashMapOf()
                    val values = hashMap.keys.sortedBy { it.toIntOrNull() }
                    val hasMoreThanOneValue = values.size > 1
                    var initialValue: ProgressionValueModel
                    var currentValue: ProgressionValueModel? = null
                    values.first().let {
                        // An unparseable value becomes 0.0.
                        val value = hashMap[it].toString().toDoubleOrNull() ?: 0.0
                        initialValue = ProgressionValueModel(it, value)
                    }

                    values.last().let {
                        // With a single entry, current stays null, which also makes
                        // isValueIncreasing null.
                        if (hasMoreThanOneValue) {
                            val value = hashMap[it].toString().toDoubleOrNull() ?: 0.0
                            currentValue = ProgressionValueModel(it, value)
                        }
                    }

                    // With no target or a zero target, the flag is null when the values are equal
                    // and otherwise true if the value went up, e.g. 80 then 75 gives false.
                    val isValueIncreasing = if (!hasMoreThanOneValue) null else when {
                        model.target == null || model.target == 0.0 -> {
                            when {
                                currentValue?.value == initialValue.value -> null
                                else -> (currentValue?.value ?: 0.0) > initialValue.value
                            }
                        }
                        else -> when (model.target) {
                            // This branch applies when the target is at or above both values, e.g.
                            // target 90, initial 80, current 85 gives a max of 90, which matches,
                            // so the flag is true.
                            max(model.target ?: 0.0, max(initialValue.value, currentValue?.value ?: 0.0)) -> { // Goal increasing
                                when {
                                    currentValue?.value == initialValue.value -> null
                                    else -> currentValue?.value ?: 0.0 > initialValue.value
                                }
                            }
                            // This branch applies when the target is at or below both values, e.g.
                            // target 70, initial 80, current 75 gives true, here meaning the value
                            // fell toward the goal.
                            min(model.target ?: 0.0, min(initialValue.value, currentValue?.value ?: 0.0)) -> { // Goal decreasing
                                when {
                                    currentValue?.value == initialValue.value -> null
                                    else -> currentValue?.value ?: 0.0 < initialValue.value
                                }
                            }
                            else -> {
                                // This applies when the target lies between the initial and
                                // current values.
                                false
                            }
                        }

                    }
                    mMeasurementCellList.add(
                        ProgressionMeasurementModel(
                            model.firestoreKey,
                            model.displayName ?: " - ",
                            initialValue,
                            currentValue,
                            isValueIncreasing,
                            model.target,
                            model.unitType.value
                        )
                    )
                } else {
                    // A measurable with no non-zero entries still gets a row, with no values and
                    // no direction.
                    mMeasurementCellList.add(
                        ProgressionMeasurementModel(
                            model.firestoreKey, model.displayName ?: " - ", null,
                            null, null, model.target, model.unitType.value
                        )
                    )
                }
            }
        }

        // Each post wraps a freshly mapped cell list in a new Event.
        mMeasurementListLive.postValue(Event(mMeasurementCellList.map {
            ProgressionMeasurementCell(
                it
            )
        }))
    }
}
