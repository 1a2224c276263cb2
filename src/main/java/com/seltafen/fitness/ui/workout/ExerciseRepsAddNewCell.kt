package com.seltafen.fitness.ui.workout

import com.seltafen.fitness.ui.cell.Cell

/**
 * The "add a set" row of the log editor, disabled while sets are marked for deletion.
 */
data class ExerciseRepsAddNewCell(val stateDisabled: Boolean = false) : Cell
