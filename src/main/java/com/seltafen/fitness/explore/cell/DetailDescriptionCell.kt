/*
 * Holds a detail screen's description; CharSequence keeps any styled spans.
 */
package com.seltafen.fitness.explore.cell

import com.seltafen.fitness.ui.cell.Cell

data class DetailDescriptionCell(val text: CharSequence?) : Cell
