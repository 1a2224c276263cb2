/*
 * Carries a detail screen's banner image URL, which may be null.
 */
package com.seltafen.fitness.explore.cell

import com.seltafen.fitness.ui.cell.Cell

data class DetailImageBannerCell(val imageUrl: String?) : Cell
