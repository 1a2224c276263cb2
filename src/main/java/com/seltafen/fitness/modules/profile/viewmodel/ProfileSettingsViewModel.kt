/*
 * Builds the cell lists for the settings screen and the unit system screen, and posts them through
 * LiveData. getSettingData posts one row naming the stored unit system, wrapped in Event and
 * DataState.Success. getUnitSystemDetails posts the system picker followed by rows for each
 * quantity, built from the units config, the units tags and the current user's unit details. Both
 * lists follow the system stored in UnitUtils, and setUserSelectedUnitOnFirebase sends a new
 * system to UnitSettingUseCase under the unit_system key.
 */
package com.seltafen.fitness.modules.profile.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.modules.profile.cell.unitsystem.UnitSystemSpinnerCell
import com.seltafen.fitness.modules.profile.cell.unitsystem.UnitValueSpinnerCell
import com.seltafen.fitness.modules.profile.cell.usersettings.SettingUnitSystemCell
import com.seltafen.fitness.modules.profile.enums.UnitSystemEnum
import com.seltafen.fitness.modules.profile.useCases.UnitSettingUseCase
import com.seltafen.fitness.modules.profile.utils.UserProfileUtils
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.core.ConfigRepository
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.toberemoved.TAGS
import com.seltafen.repository.util.UnitUtils

/**
 * The settings list and the unit system screen: the chosen system and the unit of each quantity.
 */
class ProfileSettingsViewModel(val app: Application, private val unitSettingUseCase: UnitSettingUseCase) :
    BaseScopeViewModel(app) {

    private val _profileSettingListLiveData = MutableLiveData<Event<DataState<List<Cell>>>>()
    val profileSettingListLiveData: LiveData<Event<DataState<List<Cell>>>> = _profileSettingListLiveData

    private val _unitSystemLiveData = MutableLiveData<List<Cell>>()
    val unitSystemLiveData: LiveData<List<Cell>> = _unitSystemLiveData

    /**
     * Quantities whose unit can be chosen, as keyed in the units config.
     */
    private val unitTypes = listOf(
        UnitUtils.UnitMap.HEIGHT, UnitUtils.UnitMap.WEIGHT, UnitUtils.UnitMap.LENGTH,
        UnitUtils.UnitMap.MEAL_VOLUME, UnitUtils.UnitMap.MEAL_WEIGHT, UnitUtils.UnitMap.DISTANCE,
        UnitUtils.UnitMap.BLOOD_PRESSURE, UnitUtils.UnitMap.CHOLESTEROL
    ).map { it.value }

    fun getSettingData() {
        val unitSystem = UserProfileUtils.getDisplayTextForSelectedUnit(UnitUtils.getSelectedUnitMeasure())
        val list = listOf<Cell>(SettingUnitSystemCell(app.getString(R.string.unitSystem), unitSystem))
        _profileSettingListLiveData.postValue(Event(DataState.Success(list)))
    }

    /**
     * Rows for the stored unit system, which callers set before asking for another one: the
     * system picker, then one row per quantity, a fixed unit, or a choice of units under custom.
     */
    fun getUnitSystemDetails(unitType: String) {
        // An unknown stored system gives an indexOf of -1, which coerceAtLeast turns into 0, so
        // the picker then starts on the first system.
        val selected = UnitUtils.getSelectedUnitMeasure()
        val systems = UnitSystemEnum.values().map { it.value }
        val list = mutableListOf<Cell>(
            UnitSystemSpinnerCell(
                app.getString(R.string.unitSystem),
                systems.map { UserProfileUtils.getDisplayTextForSelectedUnit(it) },
                systems.indexOf(selected).coerceAtLeast(0)
            )
        )
        val unitConfig = ConfigRepository.getUnitConfig()?.unitConfig
        val tags = TagsRepository.getTagWrap(TAGS.UNITS.value)
        val unitDetails = UserRepository.getCurrentUser()?.user?.unitDetails
        // A quantity missing from the units config is skipped, and so is every quantity when the
        // config is null, so there may be fewer rows than unitTypes. When no tag is found, the raw
        // key is shown as the label.
        unitTypes.forEach { type ->
            val units = unitConfig?.get(type) ?: return@forEach
            val label = tags?.valueOf(type) ?: type
            if (selected == UnitSystemEnum.CUSTOM.value) {
                // Each option shows its own label, else the unit configured under its key, else
                // the key itself, and options without a key are dropped. For key k with no label,
                // the text is units[k].unit, or k when that unit is missing.
                val options = ConfigRepository.getCustomOptionsUnitConfig()?.getOptionsFor(type)
                    ?.mapNotNull { option ->
                        option.key?.let { key -> Pair(option.label ?: units[key]?.unit ?: key, key) }
                    } ?: emptyList()
                if (options.isNotEmpty()) {
                    // The row starts on the option that matches the user's stored unit for this
                    // quantity, or on the first option when nothing matches and indexOfFirst gives
                    // -1.
                    val position = options.indexOfFirst { it.second == unitDetails?.get(type) }
                    list.add(UnitValueSpinnerCell(label, options, type, position.coerceAtLeast(0)))
                }
            } else {
                // Outside custom, the row has one fixed choice: this system's unit paired with the
                // system value. When no unit is configured for the system, the quantity gets no
                // row.
                units[selected]?.unit?.let { unit ->
                    list.add(UnitValueSpinnerCell(label, listOf(Pair(unit, selected)), type, 0))
                }
            }
        }
        _unitSystemLiveData.postValue(list)
    }

    fun setUserSelectedUnitOnFirebase(unitType: String) {
        unitSettingUseCase.execute(hashMapOf<String, Any?>("unit_system" to unitType))
    }
}
