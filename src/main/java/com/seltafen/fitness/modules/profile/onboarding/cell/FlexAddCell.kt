package com.seltafen.fitness.modules.profile.onboarding.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * The chip for typing an own value into a flex box step; isSelected while it is being edited.
 */
data class FlexAddCell(var isSelected: Boolean = false) : Cell
