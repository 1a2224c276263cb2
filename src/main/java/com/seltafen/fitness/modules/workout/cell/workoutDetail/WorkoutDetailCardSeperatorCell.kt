package com.seltafen.fitness.modules.workout.cell.workoutDetail

import androidx.annotation.DimenRes
import com.seltafen.fitness.ui.cell.Cell

/**
 * Empty space between cards, as high as the given dimen.
 */
class WorkoutDetailCardSeperatorCell(@DimenRes val height: Int) : Cell
