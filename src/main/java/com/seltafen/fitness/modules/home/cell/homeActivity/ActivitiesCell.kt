package com.seltafen.fitness.modules.home.cell.homeActivity

import com.seltafen.fitness.modules.home.model.ActivityModel
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.data.FitnessTracker

/**
 * The day's tracker figures. date is yyyyMMdd; without a tracker the card shows noActivityText.
 */
data class ActivitiesCell(
    var activities: List<ActivityModel>,
    val date: String,
    val tracker: FitnessTracker?,
    val noActivityText: String,
    val showsHomeCardPattern: Boolean = true
) : Cell
