package com.seltafen.fitness.modules.profile.onboarding.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * A chip of a flex box step; cancelable for a chip the user added, which can be removed.
 */
data class FlexCell(
    val value: String,
    val cancelable: Boolean = false,
    var isSelected: Boolean = false
) : Cell
