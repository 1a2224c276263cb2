package com.seltafen.repository.data.config

/**
 * Live video session timings from the app config, in minutes.
 */
data class AppConfigVideo(
    val end_buffer: Int,
    val join_threshold: Int,
    val listener_threshold: Int
)

/**
 * How many past days a fitness tracker sync covers and how often it runs, in minutes.
 */
data class FitnessTrackerConfig(
    val sync_day_count: Int,
    val periodic_sync_minutes: Int
)

/**
 * How many measurement and exercise cards the progress screen shows.
 */
data class ProgressConfig(
    val measurementCardLimit: Int?,
    val exerciseCardLimit: Int?
)

/**
 * A compliance band: values up to below get this label and colour.
 */
data class StatsComplianceMarkConfig(
    var below: Int? = null,
    var color: String = "",
    var label: String? = null
)

/**
 * A two-colour gradient, colours as hex without "#".
 */
data class GradientColor(
    var endColor: String? = null,
    var startColor: String? = null
)
