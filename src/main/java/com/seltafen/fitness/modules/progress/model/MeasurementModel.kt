package com.seltafen.fitness.modules.progress.model

/**
 * Summary of one measurement over the plan: latest value and date, days covered, change from the
 * first value (as text) and the step of the target change.
 */
data class MeasurementModel(
    val title: String,
    val latestValue: Double?,
    val latestDate: String?,
    val daysCount: String,
    val progressValue: String?,
    val targetChangeValue: Int
)
