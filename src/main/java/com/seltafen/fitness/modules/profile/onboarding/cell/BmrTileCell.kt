package com.seltafen.fitness.modules.profile.onboarding.cell

import com.seltafen.fitness.modules.profile.onboarding.model.layoutModels.BmrModel
import com.seltafen.fitness.ui.cell.Cell

/**
 * An option tile of a BMR question; buttonClicked marks it as chosen.
 */
class BmrTileCell(
    model: BmrModel,
    var buttonClicked: Boolean,
    var isEnabled: Boolean = true
) : Cell {
    val tileData: BmrModel = model
}
