package com.seltafen.fitness.modules.progress.viewmodel

/**
 * The stats ranges: displayValue names one period ("Week 3"), displayTabValue the range toggle.
 */
enum class StatsRangeType(val displayValue: String, val displayTabValue: String) {
    STATS_WEEKLY("Week", "Weekly"),
    STATS_MONTHLY("Month", "Monthly")
}
