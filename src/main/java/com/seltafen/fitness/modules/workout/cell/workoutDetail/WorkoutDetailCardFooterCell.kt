/*
 * Holds rest text, a below-bar flag and optional height and extended-text settings for a footer.
 */
package com.seltafen.fitness.modules.workout.cell.workoutDetail

import com.seltafen.fitness.ui.cell.Cell

class WorkoutDetailCardFooterCell(val rest: String?, val showBelowBar: Boolean, var shrinkHeight: Boolean = false, var extendedText: String = "") : Cell {
}
