package com.seltafen.fitness.modules.profile.enums

/**
 * value is the unit system name stored on the user (unit_system).
 */
enum class UnitSystemEnum(val value: String) {
    METRIC("metric"),
    IMPERIAL_UK("imperial"),
    IMPERIAL_US("imperial_us"),
    CUSTOM("custom")
}
