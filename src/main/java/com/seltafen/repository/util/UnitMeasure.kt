package com.seltafen.repository.util

/**
 * The standard unit systems a user can select; value is the stored name.
 */
enum class UnitMeasure(val value: String) {
    METRIC("metric"),
    IMPERIAL("imperial"),
    IMPERIAL_US("imperial_us")
}
