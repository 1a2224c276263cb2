/*
 * The transformations rail of the intro list, with its item cells and fillWidth flag.
 */
package com.seltafen.fitness.intro

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OrderedCell

data class TransformationRailCell(
    override val order: Int,
    val items: List<Cell>,
    val fillWidth: Boolean
) : OrderedCell
