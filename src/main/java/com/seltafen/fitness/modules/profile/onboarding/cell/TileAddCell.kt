package com.seltafen.fitness.modules.profile.onboarding.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * The trailing tile for typing an own option; isSelected while it is being edited.
 */
data class TileAddCell(var isSelected: Boolean = false) : Cell
