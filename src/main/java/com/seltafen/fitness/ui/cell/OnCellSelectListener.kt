/*
 * A callback that is told which cell the user picked from a list.
 */
package com.seltafen.fitness.ui.cell

interface OnCellSelectListener {
    fun onCellSelected(cell: Cell)
}
