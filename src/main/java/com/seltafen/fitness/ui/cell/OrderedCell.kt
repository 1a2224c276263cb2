package com.seltafen.fitness.ui.cell

/**
 * A cell placed by its order value: lists of these are sorted by order before they are shown.
 */
interface OrderedCell : Cell {
    val order: Int
}
