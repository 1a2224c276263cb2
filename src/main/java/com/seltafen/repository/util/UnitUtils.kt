/*
 * Holds unit metadata for each kind of measurement, converts values with each kind's factor, and
 * stores the chosen unit system in SharedPreferences. Kinds are looked up from stored type names
 * or from unit suffixes. The factor on each entry is a var, so any change to it is seen by every
 * caller of the conversion functions.
 */
package com.seltafen.repository.util

import android.content.SharedPreferences
import org.koin.core.KoinComponent
import org.koin.core.inject

object UnitUtils : KoinComponent {
    private val sharedPreferences by inject<SharedPreferences>()

    /**
     * Every factor is 1f, so as the table stands, values pass through the conversions unchanged.
     */
    enum class UnitMap(val value: String, var conversion: Float, var unit: String) {
        HEIGHT("height", 1f, "cm"),
        WEIGHT("weight", 1f, "kg"),
        LENGTH("length", 1f, "cm"),
        MEAL_VOLUME("meal_volume", 1f, "ml"),
        MEAL_WEIGHT("meal_weight", 1f, "g"),
        PERCENTAGE("percentage", 1f, "%"),
        NONE("none", 1f, ""),
        DISTANCE("distance", 1f, "km"),
        BLOOD_PRESSURE("blood_pressure", 1f, "mmHg"),
        CHOLESTEROL("cholesterol", 1f, "mmol/L")
    }

    /**
     * Multiplies by the factor, while toMetricUnit divides, so the two undo each other. For
     * example, with a factor of 2.5, a value of 70 becomes 175 and then returns to 70.
     */
    fun toRequiredUnit(value: Double, unitMap: UnitMap): Double {
        return value * unitMap.conversion
    }

    /**
     * Falls back to the metric value when the key is absent or holds null.
     */
    fun getSelectedUnitMeasure(): String {
        return sharedPreferences.getString(
            "selected_unit_type",
            UnitMeasure.METRIC.value
        ) ?: UnitMeasure.METRIC.value
    }

    fun setSelectedUnitMeasure(selectedUnitType: String) {
        sharedPreferences.edit().putString(
            "selected_unit_type",
            selectedUnitType
        ).apply()
    }

    fun getUnitSuffix(unitMap: UnitMap): String {
        return unitMap.unit
    }

    fun toMetricUnit(value: Double, unitMap: UnitMap): Double {
        return value / unitMap.conversion
    }

    fun getConvertedValue(value: Double, unitType: UnitMap): Double {
        return toMetricUnit(value, unitType)
    }

    /**
     * A null or unknown name maps to NONE.
     */
    fun getUnitTypeFromUnitString(type: String?): UnitMap {
        return when (type) {
            UnitMap.HEIGHT.value -> UnitMap.HEIGHT
            UnitMap.WEIGHT.value -> UnitMap.WEIGHT
            UnitMap.LENGTH.value -> UnitMap.LENGTH
            UnitMap.MEAL_VOLUME.value -> UnitMap.MEAL_VOLUME
            UnitMap.MEAL_WEIGHT.value -> UnitMap.MEAL_WEIGHT
            UnitMap.PERCENTAGE.value -> UnitMap.PERCENTAGE
            UnitMap.NONE.value -> UnitMap.NONE
            UnitMap.DISTANCE.value -> UnitMap.DISTANCE
            UnitMap.BLOOD_PRESSURE.value -> UnitMap.BLOOD_PRESSURE
            UnitMap.CHOLESTEROL.value -> UnitMap.CHOLESTEROL
            else -> UnitMap.NONE
        }
    }

    /**
     * Has the same names, factors and suffixes as UnitMap, but is a separate type so that it can
     * have its own getUnitSuffix overload.
     */
    enum class ImperialUnitMap(val value: String, var conversion: Float, var unit: String) {
        HEIGHT("height", 1f, "cm"),
        WEIGHT("weight", 1f, "kg"),
        LENGTH("length", 1f, "cm"),
        MEAL_VOLUME("meal_volume", 1f, "ml"),
        MEAL_WEIGHT("meal_weight", 1f, "g"),
        PERCENTAGE("percentage", 1f, "%"),
        NONE("none", 1f, ""),
        DISTANCE("distance", 1f, "km"),
        BLOOD_PRESSURE("blood_pressure", 1f, "mmHg"),
        CHOLESTEROL("cholesterol", 1f, "mmol/L")
    }

    fun getUnitSuffix(unitMap: ImperialUnitMap): String {
        return unitMap.unit
    }

    // Units can repeat (height and length are both "cm"), so the first match wins
    fun unitToString(unit: String): String {
        return when (unit) {
            UnitMap.MEAL_WEIGHT.unit -> UnitMap.MEAL_WEIGHT.value
            UnitMap.MEAL_VOLUME.unit -> UnitMap.MEAL_VOLUME.value
            UnitMap.LENGTH.unit -> UnitMap.LENGTH.value
            UnitMap.WEIGHT.unit -> UnitMap.WEIGHT.value
            UnitMap.HEIGHT.unit -> UnitMap.HEIGHT.value
            UnitMap.PERCENTAGE.unit -> UnitMap.PERCENTAGE.value
            UnitMap.NONE.unit -> UnitMap.NONE.value
            UnitMap.DISTANCE.unit -> UnitMap.DISTANCE.value
            else -> UnitMap.MEAL_WEIGHT.value
        }
    }
}
