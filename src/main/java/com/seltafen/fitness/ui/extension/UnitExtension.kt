package com.seltafen.fitness.ui.extension

import com.seltafen.repository.util.UnitUtils

/**
 * A metric value in the unit the user sees.
 */
fun Double.toRequiredUnit(unitMap: UnitUtils.UnitMap): Double = UnitUtils.toRequiredUnit(this, unitMap)

fun toRequiredUnit(location: UnitUtils.UnitMap, value: Double): Double =
    UnitUtils.toRequiredUnit(value, location)

/**
 * A value the user entered, back in the metric unit it is stored in.
 */
fun Number.toMetricUnit(unitMap: UnitUtils.UnitMap): Double =
    UnitUtils.toMetricUnit(this.toDouble(), unitMap)
