package com.seltafen.fitness.modules.profile.utils

/**
 * Units of a plan's or schedule's duration as stored in the data.
 */
enum class DurationType(val value: String) {
    DAYS("days"),
    WEEK("weeks"),
    MONTH("months")
}
