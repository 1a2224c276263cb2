/*
 * Builds the measurement input cells for a check-in, then turns the entered values into uploads or
 * deletions keyed by the selected date. saveMeasurements reads values from the cells that
 * getMeasurementCellList built, so it finds input only after that build has run. When saving or
 * deleting stops early, it posts a message on isValidated. Otherwise it signals completion on
 * isMeasurementChangeComplete, and it calls the use cases only for a current user with an active
 * plan.
 */
package com.seltafen.fitness.modules.checkin.viewmodel

import android.app.Application
import android.text.InputType
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.seltafen.fitness.modules.checkin.useCase.DeleteMeasurementsUseCase
import com.seltafen.fitness.modules.checkin.useCase.UploadMeasurementsUseCase
import com.seltafen.fitness.modules.checkin.utils.MeasurementUnitUtils
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.genericCells.UserInputSeparatorCell
import com.seltafen.repository.components.serverUnit
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.Calendar

class AddMeasurementViewModel(
    val app: Application,
    private val deleteMeasurementsUseCase: DeleteMeasurementsUseCase,
    private val uploadMeasurementsUseCase: UploadMeasurementsUseCase
) : BaseScopeViewModel(app) {

    /**
     * Each build clears this list and refills it, and saveMeasurements reads it back later.
     */
    private val mMeasurementCellList = ArrayList<Cell>()
    private val mMeasurementLiveData = MutableLiveData<List<Cell>>()

    val measurementLiveData: LiveData<List<Cell>>
        get() = mMeasurementLiveData

    val isValidated = MutableLiveData<String>()
    /**
     * Posted true once a save or delete passes its checks, even when no write runs because the
     * user lacks an active plan.
     */
    val isMeasurementChangeComplete = MutableLiveData<Boolean>()

    //selected date of check in
    var mSelectedDate: Calendar = Calendar.getInstance()

    /**
     * Keeps the caller's Calendar instance itself, so later changes to it alter the date key that
     * save and delete use.
     */
    fun setSelectedDate(cal: Calendar) {
        mSelectedDate = cal
    }

    fun getMeasurementCellList(selectedMeasurement: String?) {
        createMeasurementCellList(selectedMeasurement)
    }

    private fun createMeasurementCellList(selectedMeasurement: String?) {
        viewModelScope.launch(Dispatchers.Default) {
            mMeasurementCellList.clear()
            val measurables = MeasurementUnitUtils.getMeasurable();
            // Only the selected measurement if it is known, otherwise all of them
            val filteredList =
                if (null != selectedMeasurement)
                    // A known key gives a one-element list. A null key, or one that matches no
                    // measurable, falls back to the full list.
                    measurables.firstOrNull { c -> c.firestoreKey == selectedMeasurement }?.let { listOf(it) }
                        ?: measurables
                else
                    measurables


            // Each measurable adds an input cell followed by a separator, so three measurables
            // give six cells.
            for (index in filteredList.indices) {
                // Two-part input stays on unless the trainer's features explicitly set
                // bodyFatDisabled; a missing trainer or missing features also give true.
                mMeasurementCellList.add(
                    UserInputCell(
                        filteredList[index].displayName,
                        app.getString(R.string.empty_text),
                        "-",
                        filteredList[index].unitType.unit,
                        filteredList[index].unitType,
                        filteredList[index].firestoreKey,
                        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        isProgressCell = true,
                        isTwoPartInput = TrainerRepository.trainer?.trainer?.features?.bodyFatDisabled?.not()
                            ?: true
                    )
                )
                if (index == filteredList.size - 1) {
                    mMeasurementCellList.add(UserInputSeparatorCell(true))
                } else {
                    mMeasurementCellList.add(UserInputSeparatorCell())
                }
            }

            // postValue is required here because this coroutine runs on Dispatchers.Default rather
            // than the main thread.
            mMeasurementLiveData.postValue(mMeasurementCellList)
        }
    }

    fun deleteMeasurement(selectedMeasurementKey: String) {

        val measurement = HashMap<String, Any?>()
        measurement[selectedMeasurementKey] = null

        // Gives an eight-digit year-month-day key, or null when formatting fails, which stops the
        // method before any delete.
        val dateKey = DateHelper.parseDate(mSelectedDate.time, "yyyyMMdd")
        if (null == dateKey) {
            isValidated.postValue(app.getString(R.string.toast_date_convert_failed))
            return
        }

        UserRepository.getCurrentUser()?.let { user ->
            if (user.hasActivePlan()) {
                // The dot-joined path points to one measurement under its date entry.
                val path = "$dateKey.${selectedMeasurementKey}"
                deleteMeasurementsUseCase.execute(listOf(path))
            }
        }
        isMeasurementChangeComplete.postValue(true)
    }

    fun saveMeasurements() {

        //Map to store measurement value for key
        val measurementsMap = HashMap<String?, Double>()

        for (index in mMeasurementCellList.indices) {

            if (mMeasurementCellList[index] !is UserInputCell) continue
            val measurementCell = mMeasurementCellList[index] as UserInputCell
            val measurement = measurementCell.value
            if (measurement.isNullOrEmpty()) continue

            val firestoreKey = measurementCell.firestoreKey
            // The number is converted with serverUnit using the cell's unit value, or an empty
            // string when the cell has no unit type.
            val currentUnit = measurementCell.unitType?.value ?: ""

            // Non-numeric text is skipped, so entries "12.5", "" and "abc" leave one map entry. A
            // repeated key keeps its last value.
            measurementsMap[firestoreKey] = (measurement.toDoubleOrNull() ?: continue).serverUnit(currentUnit)
        }

        // This check runs before the date conversion, so an empty form reports missing values
        // rather than a date error.
        if (measurementsMap.isEmpty()) {
            isValidated.postValue(app.getString(R.string.toast_enter_atleast_one_value))
            return
        }

        val dateKey = DateHelper.parseDate(mSelectedDate.time, "yyyyMMdd")
        if (null == dateKey) {
            isValidated.postValue(app.getString(R.string.toast_date_convert_failed))
            return
        }


        //If current user has active plan add the measurement to db
        UserRepository.getCurrentUser()?.let { user ->
            if (user.hasActivePlan()) {
                // All key-to-value pairs are nested under a single date entry, keyed by dateKey.
                val measurements = HashMap<String, Any?>()
                measurements[dateKey] = measurementsMap
                uploadMeasurementsUseCase.execute(measurements)
            }
        }
        isMeasurementChangeComplete.postValue(true)
    }
}
