package com.seltafen.fitness.explore.cell

/**
 * An explore item shown as an image only.
 */
class ExploreImageCell(link: String, type: String) : ExploreItemCell(link, type)
