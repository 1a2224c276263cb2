package com.seltafen.fitness.modules.profile.onboarding.cell

import com.seltafen.fitness.modules.profile.onboarding.model.layoutModels.TileAddModel
import com.seltafen.fitness.ui.cell.Cell

/**
 * An option tile of a select question; buttonClicked marks it as chosen.
 */
data class TileCell(
    var tileAddData: TileAddModel,
    var buttonClicked: Boolean,
    var isNew: Boolean = false
) : Cell
