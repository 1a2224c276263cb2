package com.seltafen.fitness.modules.progress.model

/**
 * One point of a progress graph: its yyyyMMdd date and value.
 */
data class GraphEntryModel(val date: String, val value: Double)
