package com.seltafen.fitness.modules.workout.cell.workoutDetail

import com.seltafen.fitness.ui.cell.Cell

/**
 * Start button row of the workout detail list.
 */
class WorkoutDetailButtonCell : Cell
