/*
 * Builds the detail view for one measurement comparison from the measurement aggregate and the
 * current user profile: graph points in date order, daily entry cells in reverse date order and
 * the user's target, all in the comparison's unit. getData attaches both repository streams to a
 * MediatorLiveData. Each successful emission is stored in resourceHashMap under a fixed key and
 * triggers createDataModel. createDataModel waits until both keys are present, builds the lists on
 * Dispatchers.Default, then swaps cellList and graphEntries and publishes a ProgressGraphDataModel
 * on the main thread.
 */
package com.seltafen.fitness.modules.progress.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.viewModelScope
import com.seltafen.fitness.modules.checkin.models.ComparisonValueModel
import com.seltafen.fitness.modules.progress.ProgressUtils
import com.seltafen.fitness.modules.progress.model.GraphEntryModel
import com.seltafen.fitness.modules.progress.model.ProgressGraphDataModel
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.model.layoutModels.DailyEntryData
import com.seltafen.fitness.support.utils.NumberFormatter
import com.seltafen.fitness.support.utils.StringDateComparator
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.layoutCells.DailyEntryCell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.data.ProgressViewType
import com.seltafen.fitness.ui.extension.toRequiredUnit
import com.seltafen.repository.components.MeasurementAggregateWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.toberemoved.DataSingletonHolder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ComparisonDetailViewModel(val app: Application) : BaseScopeViewModel(app) {

    private val dataSingletonHolder: DataSingletonHolder = DataSingletonHolder.getInstance()
    private lateinit var progressGraphDataModel: ProgressGraphDataModel
    private var progressLiveData: MediatorLiveData<ProgressGraphDataModel> =
        MediatorLiveData<ProgressGraphDataModel>()
    /**
     * Holds the latest successful result per source under "measurements" and "user_profiles";
     * createDataModel counts on these being the only two keys.
     */
    private val resourceHashMap: HashMap<String, ProgressDataResource> = HashMap()
    val cellList: MutableList<Cell> = ArrayList()
    var graphEntries: MutableList<GraphEntryModel> = ArrayList()
        private set

    @SuppressLint("NullSafeMutableLiveData")
    fun getData(
        progressViewType: ProgressViewType,
        comparisonValueModel: ComparisonValueModel?
    ) {
        // Sources are attached only while no model has been published yet. A null
        // comparisonValueModel or a non-MEASUREMENT view type attaches nothing, so the LiveData
        // never emits.
        if (progressLiveData.value==null) {
            comparisonValueModel?.let {
                when (progressViewType) {
                    ProgressViewType.MEASUREMENT -> {
                        progressLiveData.addSource(AggregateRepository.observeMeasurements()) {
                            // Failed emissions are dropped, so the last successful measurement
                            // result stays in the map.
                            if (it.isSuccessful()) {
                                resourceHashMap["measurements"] = ProgressDataResource(
                                    ReferenceIdType.MEASUREMENT_PROGRESS,
                                    it
                                )
                                createDataModel(comparisonValueModel)
                            }
                        }


                        // The profile supplies the target value that becomes the graph's goal
                        // line.
                        progressLiveData.addSource(UserRepository.getCurrent()) {
                            if (it.isSuccessful()) {
                                resourceHashMap["user_profiles"] = ProgressDataResource(
                                    ReferenceIdType.USER_DATA,
                                    it
                                )
                                createDataModel(comparisonValueModel)
                            }
                        }
                    }
                    else -> {
                    }
                }
            }

        }

    }

    val graphLiveData: MediatorLiveData<ProgressGraphDataModel>
        get() = progressLiveData

    private fun createDataModel(comparisonValueModel: ComparisonValueModel) {
        // Returns until both sources have delivered once; after that, every later emission from
        // either source rebuilds everything.
        if (resourceHashMap.keys.size != 2) return

        // The work runs off the main thread, which is why the result goes out through postValue.
        // The lists are built on this background thread and handed over on the main thread.
        viewModelScope.launch(Dispatchers.Default) {
            // The visible list is emptied before the rebuild. If the measurement data is missing
            // or of another type, the block below is skipped and the list stays empty.
            withContext(Dispatchers.Main) { cellList.clear() }
            val newCells: MutableList<Cell> = ArrayList()

            ((resourceHashMap["measurements"]?.resource?.data() as? MeasurementAggregateWrap)?.measurementAggregate)?.let {
                // Keys are date strings in yyyyMMdd form; they are sorted chronologically by
                // parsing them with the same pattern.
                val dates: MutableList<String> = it.keys.toMutableList()
                val size = dates.size
                val dataFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())

                Collections.sort(dates, StringDateComparator(dataFormat))
                val newGraphEntries: MutableList<GraphEntryModel> = ArrayList()

                val measurementObject = ProgressUtils.getMeasurementObject(dates, comparisonValueModel, it)

                // Graph entries run in date order, list cells in reverse date order
                dates.indices.forEach { index ->
                    if (it[dates[index]]?.get(comparisonValueModel.firestoreKey) != null) {
                        newGraphEntries.add(
                            GraphEntryModel(
                                dates[index], toRequiredUnit(
                                    location = comparisonValueModel.unitType,
                                    value = it[dates[index]]?.get(comparisonValueModel.firestoreKey)!!.toString().localeDouble()
                                )
                            )
                        )
                    }
                    // For size 3, index 0, 1 and 2 map to 2, 1 and 0.
                    val invertIndex = size - index - 1
                    if (it[dates[invertIndex]]?.get(comparisonValueModel.firestoreKey) != null) {
                        // The stored date is re-rendered as day, short month and year; a null
                        // result becomes an empty label further down.
                        val date = DateHelper.formatDate(
                            "yyyyMMdd",
                            "dd MMM yyyy", dates[invertIndex]
                        )
                        val value =
                            it[dates[invertIndex]]?.get(comparisonValueModel.firestoreKey)!!.toString()

                        val valueString = value.toString()

                        // The value is converted to the comparison's unit before formatting,
                        // matching the graph points above.
                        val rowData = NumberFormatter.formatNumber(
                            toRequiredUnit(
                                location = comparisonValueModel.unitType,
                                value = valueString.localeDouble()
                            )
                        )

                        // The cell text comes from the unit_value string resource, filled with the
                        // formatted number and the unit symbol.
                        newCells.add(
                            DailyEntryCell(
                                DailyEntryData(
                                    date ?: "",
                                    app.getString(
                                        R.string.unit_value, rowData,
                                        comparisonValueModel.unitType.unit
                                    )
                                )
                            )
                        )
                    }
                }

                // The goal is the user's target for the same key as a Float; it is null when the
                // profile or target is absent and goes into the model as is.
                val userGoalMap = (resourceHashMap["user_profiles"]?.resource?.data() as? UserWrap)?.user?.measurements?.get(comparisonValueModel.firestoreKey)?.target?.toFloat()
                withContext(Dispatchers.Main) {
                    cellList.clear()
                    cellList.addAll(newCells)
                    // The list reference is replaced rather than mutated, so anyone holding the
                    // old list keeps the old points.
                    graphEntries = newGraphEntries
                    progressGraphDataModel = ProgressGraphDataModel(
                        measurementObject,
                        graphEntries,
                        userGoalMap
                    )
                    // Even on Main, postValue defers delivery to a later main-loop message instead
                    // of dispatching synchronously.
                    progressLiveData.postValue(progressGraphDataModel)
                }
            }
        }
    }

}
