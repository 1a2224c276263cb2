package com.seltafen.repository.data.config

/**
 * A unit of one unit system: its notation and the factor from the stored (metric) value.
 */
data class Unit(
    var conversion: Double? = null,
    var unit: String? = null
)

/**
 * One choice of a custom unit option list.
 */
data class Option(
    var key: String? = null,
    var label: String? = null
)
