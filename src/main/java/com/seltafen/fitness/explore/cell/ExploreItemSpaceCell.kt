package com.seltafen.fitness.explore.cell

/**
 * A gap between explore sections, with an optional title and accent line.
 */
class ExploreItemSpaceCell(val title: String, accent: String, val drawAccent: Boolean) : ExploreCell {
    val colorAccent: String = accent
}
