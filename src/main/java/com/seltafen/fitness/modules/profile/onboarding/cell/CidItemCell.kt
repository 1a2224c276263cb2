package com.seltafen.fitness.modules.profile.onboarding.cell

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.TrainerWrap

/**
 * A coach (company) the account belongs to; trainerWrap is filled once the trainer has loaded.
 */
class CidItemCell(val cid: String) : Cell {
    var trainerWrap: TrainerWrap? = null
}
