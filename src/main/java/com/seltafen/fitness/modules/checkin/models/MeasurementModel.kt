package com.seltafen.fitness.modules.checkin.models

import com.seltafen.repository.util.UnitUtils
import java.io.Serializable

/**
 * One measurement of a check-in: value is the measurement's display name and unit its value in
 * the user's unit; key is its Firestore key.
 */
class MeasurementModel(
    value: String?,
    unit: Double?,
    val unitType: UnitUtils.UnitMap,
    val key: String,
    val target: Double? = null,
    val optional: Boolean? = null
) : Serializable {
    val displayName: String? = value
    val value: Double? = unit
    val firestoreKey: String get() = key
}
