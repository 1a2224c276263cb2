package com.seltafen.fitness.modules.profile.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * One row of the profile menu; type is the ordinal of its ProfileSection, isNew shows the badge.
 */
class UserProfileItem(
    val titleText: String,
    val titleImage: Int,
    val nextImage: Int,
    val type: Int,
    isBottomBarVisible: Boolean = true,
    val isExploreVisible: Boolean = false,
    isNew: Boolean = false,
    val requiredNextImage: Boolean = true
) : Cell {
    var bottomBar: Boolean = isBottomBarVisible
    val showBadge: Boolean = isNew
}
