/*
 * Tracks completed and total amounts and a goal entry count for an optional activity type.
 */
package com.seltafen.fitness.modules.progress.cell

import com.seltafen.fitness.ui.data.ActivityViewType
import java.io.Serializable

data class StatsActivityModel(
    val type: ActivityViewType?,
    var completed: Double = 0.0,
    var total: Double = 0.0,
    var goalEntries: Int = 0
) : Serializable
