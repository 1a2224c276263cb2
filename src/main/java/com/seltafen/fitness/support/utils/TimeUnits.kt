/*
 * Enum that ties each time unit to the label string held in value.
 */
package com.seltafen.fitness.support.utils

enum class TimeUnits(val value: String) {
    HOUR(""),
    MIN("min"),
    SEC("sec")
}
