package com.seltafen.fitness.modules.workout.cell.workoutDetail

import com.seltafen.fitness.ui.cell.Cell

/**
 * Gap between the rows of a card, with the group's notes when it has any.
 */
class WorkoutDetailExerciseSeparatorCell(val notes: String?, val showVerticalLine: Boolean = true) : Cell
