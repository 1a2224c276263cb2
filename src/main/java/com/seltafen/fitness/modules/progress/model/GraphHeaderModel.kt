package com.seltafen.fitness.modules.progress.model

/**
 * The two title/subtitle pairs above a progress graph.
 */
data class GraphHeaderModel(
    val leftTitle: String,
    val leftSubTitle: String,
    val rightTitle: String?,
    val rightSubTitle: String?,
    val hasTarget: Boolean = false
)
