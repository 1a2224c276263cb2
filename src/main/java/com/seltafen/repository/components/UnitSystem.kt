package com.seltafen.repository.components

/**
 * unitName is the value stored in the user's unit_system field.
 */
enum class UnitSystem(val unitName: String, val unitDisplayName: String) {
    METRIC("metric", "Metric"),
    IMPERIAL("imperial", "Imperial"),
    IMPERIAL_US("imperial_us", "Imperial (US)"),
    CUSTOM("custom", "Custom")
}
