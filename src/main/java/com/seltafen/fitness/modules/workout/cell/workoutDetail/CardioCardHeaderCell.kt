package com.seltafen.fitness.modules.workout.cell.workoutDetail

import com.seltafen.fitness.ui.cell.Cell

/**
 * Title row that opens a cardio card.
 */
class CardioCardHeaderCell(val title: String?) : Cell
