package com.seltafen.fitness.modules.progress.cell

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.data.ActivityViewType
import java.io.Serializable

/**
 * Activity stats of a range, one model per activity shown; a tap on the card opens the first one.
 */
data class StatsActivityCell(var activityModels: MutableList<StatsActivityModel>) : Cell, Serializable {
    val activityViewType: ActivityViewType
        get() = activityModels.firstOrNull()?.type ?: ActivityViewType.STEPS
}

/**
 * An activity is shown when it has a goal or any progress.
 */
fun isValid(model: StatsActivityModel): Boolean = model.total > 0 || model.completed > 0
