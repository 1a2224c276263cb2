package com.seltafen.fitness.explore.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * A detail line with an icon: imageUrl is a drawable resource id (tinted by source) or an image URL.
 */
data class DetailImageMetaCell(val imageUrl: Any?, val text: CharSequence?, val source: String?) : Cell
