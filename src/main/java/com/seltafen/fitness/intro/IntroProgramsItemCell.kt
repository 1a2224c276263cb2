package com.seltafen.fitness.intro

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.ExploreDataItemItems

/**
 * One program of the rail; fillWidth when it is the only one.
 */
data class IntroProgramsItemCell(
    val id: String?,
    val title: String?,
    val duration: String,
    val subtitle: String?,
    val imageUrl: String?,
    val exploreDataItem: ExploreDataItemItems,
    val fillWidth: Boolean
) : Cell
