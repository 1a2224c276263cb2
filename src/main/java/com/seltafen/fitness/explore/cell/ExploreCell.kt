package com.seltafen.fitness.explore.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * A row of the explore page: a grid section or one of its items.
 */
interface ExploreCell : Cell
