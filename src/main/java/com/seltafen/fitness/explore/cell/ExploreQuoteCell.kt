/*
 * A quote row of a collection list, with an optional tint color.
 */
package com.seltafen.fitness.explore.cell

import com.seltafen.fitness.ui.cell.Cell

data class ExploreQuoteCell(val text: String, val tintColor: String?) : Cell
