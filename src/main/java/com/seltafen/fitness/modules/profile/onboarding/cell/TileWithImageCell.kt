package com.seltafen.fitness.modules.profile.onboarding.cell

import com.seltafen.fitness.modules.profile.onboarding.model.GetStartedGoalResponse
import com.seltafen.fitness.ui.cell.Cell

/**
 * A goal tile with a title and a description.
 */
data class TileWithImageCell(
    val modelResponse: GetStartedGoalResponse.Step,
    var buttonClicked: Boolean = false
) : Cell
