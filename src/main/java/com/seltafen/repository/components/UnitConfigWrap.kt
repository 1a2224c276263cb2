/*
 * Converts values and unit labels between the server's metric units and the unit system the
 * current user has chosen. A type string is first normalised by mapFoodTypes, then localUnitSystem
 * reads UserRepository to pick a unit system name, and that pair indexes
 * ConfigRepository.unitConfig, a map from type to unit system to Unit. Display values are
 * multiplied by the entry's conversion and server values divided by it, so localUnit and
 * serverUnit undo each other for the same type and user. When no unit config is loaded, most
 * helpers return their input unchanged.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.ConfigRepository
import com.seltafen.repository.core.UserRepository
import java.util.HashMap
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

const val CURRENT_SERVER_UNIT = "metric"

/**
 * Picks a unit system name from the device locale's country code: GB, LR and MM give imperial, US
 * gives US imperial, and any other code, including an empty one, gives metric.
 */
fun checkDeviceUnitSystem(): String {
    val country = Locale.getDefault().country
    return when (country) {
        "GB", "LR", "MM" -> UnitSystem.IMPERIAL.unitName
        "US" -> UnitSystem.IMPERIAL_US.unitName
        else -> UnitSystem.METRIC.unitName
    }
}

/**
 * unitConfig is keyed first by internal type, such as "meal_weight", and then by unit system name.
 */
class UnitConfigWrap(private val _id: String, private val _path: String, var unitConfig: HashMap<String, HashMap<String, com.seltafen.repository.data.config.Unit>>) :
    ConfigWrap() {
    override fun getId(): String {
        TODO("Not yet implemented")
    }

    override fun getRemotePath(): String {
        TODO("Not yet implemented")
    }

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any = unitConfig

    /**
     * An unknown key, including an empty string, is shown as "Metric".
     */
    fun displayName(key: String) = when (key) {
        UnitSystem.METRIC.unitName -> UnitSystem.METRIC.unitDisplayName
        UnitSystem.IMPERIAL.unitName -> UnitSystem.IMPERIAL.unitDisplayName
        UnitSystem.IMPERIAL_US.unitName -> UnitSystem.IMPERIAL_US.unitDisplayName
        UnitSystem.CUSTOM.unitName -> UnitSystem.CUSTOM.unitDisplayName
        else -> "Metric" // default display name if none are found
    }
}

/**
 * Converts a notation to a unit type
 */
fun fromNotationToType(notation: String, configWrap: UnitConfigWrap): Pair<String, String>? {
    // Compares the trimmed notation with every entry's trimmed unit string and returns the first
    // match as (type, unit system), or null if none match; HashMap order decides which pair wins
    // when two entries share a unit string.
    configWrap.unitConfig.forEach { (type, map) ->
        type == notation
        map.forEach { (unitSystem, limit) ->
            if (notation.trim() == limit.unit?.trim()) {
                return type to unitSystem
            }
        }
    }
    return null
}

/**
 * Returns "" when UserRepository is not initialised; otherwise it uses the user's system, and a
 * missing user or field falls back to "metric".
 */
fun localUnitSystem(type: String): String =
    if (UserRepository.isInitialized()) {
        val unitSystem = UserRepository.getCurrentUser()?.user?.unitSystem
            ?: CURRENT_SERVER_UNIT
        // if custom unit system is selected, use the unit system set for this type or default to metric
        if (unitSystem == UnitSystem.CUSTOM.unitName) {
            UserRepository.getCurrentUser()?.user?.unitDetails?.get(type) ?: CURRENT_SERVER_UNIT
        } else {
            unitSystem
        }
    } else {
        ""
    }

/**
 * Normalises a unit or type label to a unitConfig key: "g" gives "meal_weight", "fl oz" gives
 * "meal_volume", blank or "abs" gives "none", and any other label such as "height" is its own key.
 */
fun mapFoodTypes(type: String) = when (type) {
    "ml", "fl oz" -> {
        "meal_volume"
    }
    "g", "gm", "oz" -> {
        "meal_weight"
    }
    "none" -> type
    else -> {
        if (type.trim().isNullOrBlank() || type == "abs") {
            "none"
        } else {
            type
        }
    }
}
/**
 * With no config loaded the result is a Unit built from 1.0 and the input string; with config but
 * no metric entry, the unit string is empty.
 */
fun String.metricUnit(): com.seltafen.repository.data.config.Unit =
    ConfigRepository.unitConfig.let {
        val internalUnitType = mapFoodTypes(this)
        if (it == null) {
            com.seltafen.repository.data.config.Unit(1.0, this)
        } else {
            it.unitConfig[internalUnitType]?.get(UnitSystem.METRIC.unitName) ?: com.seltafen.repository.data.config.Unit(1.0, "")
        }
    }

/**
 * Reads the IMPERIAL entry only, never IMPERIAL_US, with the same two fallbacks as metricUnit.
 */
fun String.imperialUnit(): com.seltafen.repository.data.config.Unit =
    ConfigRepository.unitConfig.let {
        val internalUnitType = mapFoodTypes(this)
        if (it == null) {
            com.seltafen.repository.data.config.Unit(1.0, this)
        } else {
            it.unitConfig[internalUnitType]?.get(UnitSystem.IMPERIAL.unitName) ?: com.seltafen.repository.data.config.Unit(1.0, "")
        }
    }

/**
 * Gives the unit label for the user's system; if the entry is missing, the input is returned,
 * except that "none" becomes "".
 */
fun String.localUnit(): String =
    ConfigRepository.unitConfig?.let {
        val internalUnitType = mapFoodTypes(this)
        val localUnitSystem = localUnitSystem(internalUnitType)
        val unit = it.unitConfig[internalUnitType]?.get(localUnitSystem)?.unit
        if (unit != null) {
            unit
        } else {
            if (this == "none") "" else this
        }
    } ?: this


/**
 * An empty or unrecognised system name, as returned before any user is loaded, resolves to METRIC.
 */
fun String.getUnitSystem(): UnitSystem {
    val localUnitSystem = localUnitSystem(mapFoodTypes(this))
    return if (localUnitSystem == UnitSystem.METRIC.unitName) {
        UnitSystem.METRIC
    } else if (localUnitSystem == UnitSystem.IMPERIAL.unitName) {
        UnitSystem.IMPERIAL
    } else if (localUnitSystem == UnitSystem.IMPERIAL_US.unitName) {
        UnitSystem.IMPERIAL_US
    } else if (localUnitSystem == UnitSystem.CUSTOM.unitName) {
        UnitSystem.CUSTOM
    } else {
        UnitSystem.METRIC
    }
}
/**
 * Example: 100.0 with a conversion of 0.5 gives 50.0; a missing entry uses a factor of 1.0, and a
 * metric user gets the value back unchanged.
 */
fun Double.localUnit(type: String): Double =
    ConfigRepository.unitConfig?.let {
        val internalUnitType = mapFoodTypes(type)
        val localUnitSystem = localUnitSystem(internalUnitType)
        if (localUnitSystem != CURRENT_SERVER_UNIT) {
            this * (it.unitConfig[internalUnitType]?.get(localUnitSystem)?.conversion ?: 1.0)
        } else {
            this
        }
    } ?: this

/**
 * Inverse of Double.localUnit: 50.0 with a conversion of 0.5 gives 100.0 again, so a conversion of
 * 0.0 would give an infinite or NaN result.
 */
fun Double.serverUnit(type: String): Double =
    ConfigRepository.unitConfig?.let {
        val internalUnitType = mapFoodTypes(type)
        val localUnitSystem = localUnitSystem(internalUnitType)
        if (localUnitSystem != CURRENT_SERVER_UNIT) {
            this / (it.unitConfig[internalUnitType]?.get(localUnitSystem)?.conversion ?: 1.0)
        } else {
            this
        }
    } ?: this

// Metric heights are rounded; otherwise the value is shown as feet and inches
fun Double.heightNotation(): String {

    // Before a user is loaded this is "", which does not equal "metric" and so leads to the
    // feet-and-inches branch.
    val currentUnit: String = localUnitSystem("height")
    return when (currentUnit) {
        CURRENT_SERVER_UNIT -> {
            this.roundToInt().toString()
        }
        else -> {
            // Treats the value as feet: 5.75 × 12 rounds to 69 inches, shown as 5'9".
            val inches = ((this * 12).roundToInt())
            "${inches / 12}\'${inches % 12}\""
        }
    }
}

/**
 * Without the distinct JVM name, this function and String.localUnit() would both compile to a
 * static localUnit(String) and clash.
 */
@JvmName("localUnitOf")
fun localUnit(type: String): String = type.localUnit()

fun localUnit(value: Number, type: String): Double = value.toDouble().localUnit(type)

fun serverUnit(value: Number, type: String): Double = value.toDouble().serverUnit(type)
