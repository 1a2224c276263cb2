package com.seltafen.fitness.modules.home.model

import com.seltafen.fitness.ui.data.ActivityViewType

/**
 * One tracker figure: subtitle is the value as shown, rawValue the number read, and dataSourceInfo
 * the day's goal as text (empty without a goal).
 */
data class ActivityModel(
    val type: ActivityViewType,
    val title: String?,
    var subtitle: String?,
    val dataSourceInfo: String? = null
) {
    var rawValue: Double? = null

    val goal: String?
        get() = dataSourceInfo
}
