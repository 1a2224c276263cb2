/*
 * Holds the title text and a below-bar flag for a cardio card footer.
 */
package com.seltafen.fitness.modules.workout.cell.workoutDetail

import com.seltafen.fitness.ui.cell.Cell

data class CardioCardFooterCell(
    val title: String?,
    val showBelowBar: Boolean
) : Cell {
}
