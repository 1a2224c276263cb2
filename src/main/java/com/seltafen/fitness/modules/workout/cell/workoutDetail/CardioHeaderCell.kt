package com.seltafen.fitness.modules.workout.cell.workoutDetail

import com.seltafen.fitness.ui.cell.Cell

/**
 * Top row of a cardio workout: name, description and the completed percentage.
 */
class CardioHeaderCell(val desc: String?, val name: String?, val progress: Double) : Cell
