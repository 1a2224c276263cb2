/*
 * Chip labels for a detail screen, plus its optional explore type.
 */
package com.seltafen.fitness.explore.cell

import com.seltafen.fitness.ui.cell.Cell

data class DetailChipCell(val chips: List<String>, val exploreType: String?) : Cell
