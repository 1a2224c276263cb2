/*
 * A callback that is told when a cell's content has changed.
 */
package com.seltafen.fitness.ui.cell

interface OnCellUpdateListener {
    fun onCellUpdated(cell: Cell)
}
