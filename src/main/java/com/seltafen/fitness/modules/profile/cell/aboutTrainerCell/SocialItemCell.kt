package com.seltafen.fitness.modules.profile.cell.aboutTrainerCell

import com.seltafen.fitness.ui.cell.Cell

/**
 * A social link row; the last row has no bottom border.
 */
class SocialItemCell(val title: String, val socialLink: String, hasBottomMargin: Boolean = true) : Cell {
    val border: Boolean = hasBottomMargin
}
