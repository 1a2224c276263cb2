package com.seltafen.fitness.modules.progress.model

import java.io.Serializable

/**
 * A measurement's first and latest values; isPositiveChange says whether the change goes the
 * right way (null when there is nothing to compare). unitType is a UnitMap value.
 */
data class ProgressionMeasurementModel(
    val firestoreKey: String,
    val name: String,
    val startValue: ProgressionValueModel?,
    val endValue: ProgressionValueModel?,
    val isPositiveChange: Boolean?,
    val target: Double?,
    val unitType: String
) : Serializable
