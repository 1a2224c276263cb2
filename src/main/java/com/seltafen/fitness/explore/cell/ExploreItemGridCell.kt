package com.seltafen.fitness.explore.cell

import com.seltafen.repository.data.ExploreGridDirection

/**
 * A titled explore section holding its item cells in a row or a grid.
 */
class ExploreItemGridCell(
    val gridDirection: ExploreGridDirection,
    val gridColumns: Float,
    mergeable: Boolean?,
    val title: String,
    val colorBackground: String,
    val colorAccent: String,
    val drawAccent: Boolean
) : ExploreCell {
    val mergeable: Boolean = mergeable ?: false
    var items: List<ExploreItemCell>? = null
    var allMode: Boolean = false
}
