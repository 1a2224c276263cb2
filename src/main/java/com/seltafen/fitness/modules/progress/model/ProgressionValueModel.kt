package com.seltafen.fitness.modules.progress.model

import java.io.Serializable

/**
 * A measurement value and the yyyyMMdd date it was recorded.
 */
data class ProgressionValueModel(val date: String, val value: Double) : Serializable
