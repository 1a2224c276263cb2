package com.seltafen.fitness.modules.checkin.models

/**
 * A section title with the two column labels shown under it.
 */
class ComparisonHeaderModel(val title: String, val key: String, val value: String)
