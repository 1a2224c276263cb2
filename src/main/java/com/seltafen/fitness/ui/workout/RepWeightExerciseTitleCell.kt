package com.seltafen.fitness.ui.workout

import com.seltafen.fitness.ui.cell.Cell

/**
 * Title row of the log editor with the exercise picker; selectedAlt changes when the user picks.
 */
data class RepWeightExerciseTitleCell(
    val altExercises: List<LogExerciseSpinnerCell>,
    var selectedAlt: LogExerciseSpinnerCell,
    val stateDisabled: Boolean = false
) : Cell
