/*
 * Builds the cell list for two measurement screens and writes user edits back. In target mode each
 * tracked measurement becomes a UserInputCell showing its target in local units; in tracking mode
 * each one becomes a TrackMeasurementItemCell, with a SaveTracksCell at the end. The list is
 * rebuilt from every successful emission of UserRepository.current and posted through a
 * MediatorLiveData as a DataState. The two save methods edit the measurements map of the one user
 * copy taken when the view model is created, then hand it to UserRepository.update.
 */
package com.seltafen.fitness.modules.profile.viewmodel

import android.app.Application
import android.text.InputType
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.seltafen.fitness.modules.checkin.utils.MeasurementUnitUtils
import com.seltafen.fitness.modules.profile.cell.trackmeasurementcells.SaveTracksCell
import com.seltafen.fitness.modules.profile.cell.trackmeasurementcells.TrackMeasurementItemCell
import com.seltafen.fitness.modules.profile.utils.TrackMeasurementDataSource
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.components.serverUnit
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.Measurements
import com.seltafen.repository.toberemoved.TAGS
import com.seltafen.repository.util.UnitUtils
import java.util.Locale

class MeasurementViewModel(val app: Application) : BaseScopeViewModel(app) {
    /**
     * Rebuilt in place: generateTrackingList clears and refills this same instance, and it is the
     * object passed to DataState.Success on every post.
     */
    private val cellList: MutableList<Cell> by lazy { mutableListOf<Cell>() }
    private val _measurementListLiveData: MediatorLiveData<DataState<List<Cell>>> by lazy { MediatorLiveData<DataState<List<Cell>>>() }
    val measurementListLiveData: LiveData<DataState<List<Cell>>> by lazy { _measurementListLiveData }

    /**
     * Holds the latest successful user payload under MEASUREABLES; it is cleared before the source
     * is registered.
     */
    private val measurablesDataToResponseMap: MutableMap<TrackMeasurementDataSource, Any?> by lazy { mutableMapOf<TrackMeasurementDataSource, Any?>() }

    /**
     * Read once at construction. Both save methods mutate this instance. When it is null, nothing
     * is saved, but the methods still return their flags.
     */
    private val userLocalCopy: UserWrap? = UserRepository.localCopy

    fun getMeasurementTargetDetails() {
        getMeasurementDetails(isTargetList = true)
    }

    fun getTrackMeasurementDetails() {
        getMeasurementDetails(isTargetList = false)
    }

    private fun getMeasurementDetails(isTargetList: Boolean) {
        // The source is registered only while nothing has been posted yet. Once a list exists,
        // later calls do nothing, so the mode of the first completed load stays for the life of
        // this instance. Two calls before the first post leave the second call's mode in effect.
        if (_measurementListLiveData.value == null) {

            measurablesDataToResponseMap.clear()

            // MediatorLiveData.addSource throws if the same source is already added with a
            // different observer. Removing it first lets a repeat call swap in a lambda that
            // captures the new isTargetList.
            _measurementListLiveData.removeSource(UserRepository.current)
            // Failed or loading emissions are ignored. Every successful emission rebuilds the
            // whole list.
            _measurementListLiveData.addSource(UserRepository.current) { if (it.isSuccessful()) {
                measurablesDataToResponseMap[TrackMeasurementDataSource.MEASUREABLES] = it.data()

                generateTrackingList(isTargetList)
            }
            }
        }
    }

    private fun generateTrackingList(isTargetList: Boolean) {
        cellList.clear()

        // In target mode the union is limited to tracking measurements; tracking mode asks for all
        // of them.
        val list = if (isTargetList) {
            MeasurementUnitUtils.getMeasurementsUnion(onlyTracking = true)
        } else {
            MeasurementUnitUtils.getMeasurementsUnion(onlyTracking = false)
        }

        list.forEach {

            var displayValue = "0"
            var unit = ""

            if (isTargetList) {
                // A null or false tracking value produces no cell in target mode.
                if (it.tracking == true) {
                    // The unit string is lowercased with the English locale and matched against
                    // known categories. For example, "WEIGHT" takes the weight branch, so a target
                    // such as 80.0 goes through localUnit("weight") and format(1). A null target
                    // shows "0".
                    when {
                        it.unit?.lowercase(Locale.ENGLISH) == "height".lowercase(Locale.ENGLISH) -> {
                            unit = "height".localUnit()
                            displayValue = it.target?.let { it1 ->
                                it1.localUnit("height")
                            }?.format(1) ?: "0"
                        }
                        it.unit?.lowercase(Locale.ENGLISH) == "weight".lowercase(Locale.ENGLISH) -> {
                            unit = "weight".localUnit()
                            displayValue = it.target?.let { it1 ->
                                it1.localUnit("weight")
                            }?.format(1) ?: "0"
                        }
                        it.unit?.lowercase(Locale.ENGLISH) == "length".lowercase(Locale.ENGLISH) -> {
                            unit = "length".localUnit()
                            displayValue = it.target?.let { it1 ->
                                it1.localUnit("length")
                            }?.format(1) ?: "0"
                        }
                        it.unit?.lowercase(Locale.ENGLISH) == "distance".lowercase(Locale.ENGLISH) -> {
                            unit = "distance".localUnit()
                            displayValue = it.target?.let { it1 ->
                                it1.localUnit("distance")
                            }?.format(1) ?: "0"
                        }
                        it.unit?.lowercase(Locale.ENGLISH) == "meal_volume".lowercase(Locale.ENGLISH) -> {
                            unit = "meal_volume".localUnit()
                            displayValue = it.target?.let {
                                it.localUnit("meal_volume")
                            }?.format(1) ?: "0"
                        }
                        it.unit?.lowercase(Locale.ENGLISH) == "meal_weight".lowercase(Locale.ENGLISH) -> {
                            unit = "meal_weight".localUnit()
                            displayValue = it.target?.let {
                                it.localUnit("meal_weight")
                            }?.format(1) ?: "0"
                        }
                        it.unit?.lowercase(Locale.ENGLISH) == "water".lowercase(Locale.ENGLISH) -> {
                            unit = "water".localUnit()
                            displayValue = it.target?.let {
                                it.localUnit("water")
                            }?.format(1) ?: "0"
                        }
                        it.unit?.lowercase(Locale.ENGLISH) == "percentage".lowercase(Locale.ENGLISH) -> {
                            unit = "percentage".localUnit()
                            displayValue = it.target?.let {
                                it.localUnit("percentage")
                            }?.format(1) ?: "0"
                        }
                        it.unit?.lowercase(Locale.ENGLISH) == "cholesterol".lowercase(Locale.ENGLISH) -> {
                            unit = "cholesterol".localUnit()
                            displayValue = it.target?.let {
                                it.localUnit("cholesterol")
                            }?.format(1) ?: "0"
                        }
                        it.unit?.lowercase(Locale.ENGLISH) == "blood_pressure".lowercase(Locale.ENGLISH) -> {
                            unit = "blood_pressure".localUnit()
                            displayValue = it.target?.let {
                                it.localUnit("blood_pressure")
                            }?.format(1) ?: "0"
                        }
                        else -> {
                            unit = (it.unit ?: "").localUnit()
                            displayValue = it.target?.format(1) ?: "0"
                        }
                    }
                    // The label falls back from the measurements tag text for the key, to the
                    // entry's own value, to " - ". The input accepts decimal numbers, and the unit
                    // type is resolved from the lowercased unit string.
                    cellList.add(
                        UserInputCell(
                            TagsRepository.getTagWrap(TAGS.MEASUREMENTS.value)
                                ?.valueOf(it.key) ?: it.value ?: " - ", displayValue,
                            "-",
                            unit,
                            UnitUtils.getUnitTypeFromUnitString(it.unit?.lowercase(Locale.ENGLISH)), it.key ?: "",
                            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                            priority = it.priority,
                            decimalPlaces = 1
                        )
                    )
                }
            } else {
                // A user's own check-in overrides win over the trainer's config. With neither
                // present, the cell defaults to optional and not user-enabled.
                val serverMTracking =
                    (UserRepository.currentUser?.user?.overrides?.checkin_config?.measurements ?: TrainerRepository.trainer?.trainer?.checkInConfig?.measurements)
                // Unlike the target cells, this label falls back straight to " - " when no tag
                // text is found.
                val serverValue =
                    TagsRepository.getTagWrap(TAGS.MEASUREMENTS.value)?.valueOf(it.key) ?: " - "
                var serverTracking = it.tracking ?: false
                var serverPriority = it.priority
                var serverTarget = it.target
                var firestoreKey = it.key ?: ""
                var isOptional = serverMTracking?.get(it.key)?.optional ?: true
                var userEnabled = serverMTracking?.get(it.key)?.userEnabled ?: false
                var isMandatory =
                    MeasurementUnitUtils.isMandatoryOrTrackingMeasurement(it.key ?: "")

                cellList.add(
                    TrackMeasurementItemCell(
                        serverValue, serverTracking, serverPriority, serverTarget, firestoreKey,
                        isOptional, userEnabled, isMandatory
                    )
                )
            }
        }

        if (isTargetList) {
            // The casts hold because target mode adds only UserInputCells to the list.
            if (cellList.size > 1)
                cellList.sortBy { (it as UserInputCell).priority }

            // Only the final cell drops its bottom border.
            if (cellList.isNotEmpty()) {
                (cellList.last() as UserInputCell).bottomBorder = false
            }
        } else {
            if (cellList.size > 1)
                cellList.sortBy { (it as TrackMeasurementItemCell).priority }

            // Appended after sorting, so the save cell always comes last.
            cellList.add(
                SaveTracksCell()
            )
        }
        // postValue lets this run off the main thread. The value it sets is what makes the guard
        // in getMeasurementDetails skip later loads.
        _measurementListLiveData.postValue(DataState.Success(cellList))

    }

    /**
     * Priorities come from list position, counting every item. For [A, B, SaveTracksCell], A gets
     * 1 and B gets 2; a non-track cell placed before them would shift both up by one.
     */
    fun onSavePriorityClick(items: List<Cell>): Boolean {
        var isAnyMeasurementSelected = false
        items.forEachIndexed { index, item ->
            if (item is TrackMeasurementItemCell) {
                // Creates the map so the writes below have a place to go.
                if (userLocalCopy?.user?.measurements == null) {
                    userLocalCopy?.user?.measurements = hashMapOf()
                }
                var savedMeasurement =
                    userLocalCopy?.user?.measurements?.containsKey(item.firestoreKey) ?: false

                // Only missing keys are seeded from the cell. For existing entries, only priority
                // and tracking are overwritten below, while target and optional keep their saved
                // values.
                if (savedMeasurement.not()) {
                    userLocalCopy?.user?.measurements?.set(
                        item.firestoreKey, Measurements(
                            priority = item.priority,
                            tracking = item.trackStatus,
                            target = item.target,
                            optional = item.optional
                        )
                    )
                }
                userLocalCopy?.user?.measurements?.get(item.firestoreKey)?.priority =
                    index.plus(1).toLong()
                userLocalCopy?.user?.measurements?.get(item.firestoreKey)?.tracking =
                    item.trackStatus
                if (item.trackStatus)
                    isAnyMeasurementSelected = true
            }
        }
        // With nothing tracked, the local copy has still been changed, but it is not sent to
        // UserRepository.update and false is returned.
        if (isAnyMeasurementSelected) {
            userLocalCopy?.let { UserRepository.update(it) }
            return true
        }
        return false
    }

    /**
     * Expects every item to be a UserInputCell, because each one is cast without a check.
     */
    fun onSaveTargetClick(items: List<Cell>): Boolean {

        items.forEachIndexed { _, item ->
            item as UserInputCell
            // A null value leaves that measurement's saved target untouched.
            if (item.value == null) return@forEachIndexed

            // Text that is not a number, including an empty string, becomes null, and the target
            // is then stored as 0.0. A parsed value is converted to the server unit using the
            // cell's unit type string.
            val tempVal = item.value?.toDoubleOrNull()
            val targetInServerUnit = tempVal?.let { it.serverUnit(item.unitType?.value ?: "") } ?: 0.0
            val isAllowToReset = targetInServerUnit == 0.0

            if (userLocalCopy?.user?.measurements == null) {
                userLocalCopy?.user?.measurements = hashMapOf()
            }
            var savedMeasurement =
                userLocalCopy?.user?.measurements?.containsKey(item.firestoreKey) ?: false

            if (savedMeasurement.not()) {
                // New entries are seeded from the cell before the target assignment below.
                userLocalCopy?.user?.measurements?.set(
                    item.firestoreKey,
                    Measurements(
                        priority = item.priority,
                        tracking = true,
                        target = targetInServerUnit,
                        optional = item.isOptional
                    )
                )
            }
            // Runs for both new and existing entries, so the server-unit target always replaces
            // the stored one.
            userLocalCopy?.user?.measurements?.get(item.firestoreKey)?.target = targetInServerUnit
        }
        // The update is sent and true is returned even when every cell was skipped.
        userLocalCopy?.let { UserRepository.update(it) }

        return true
    }
}
