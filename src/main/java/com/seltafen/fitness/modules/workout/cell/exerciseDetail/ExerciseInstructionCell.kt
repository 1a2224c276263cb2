package com.seltafen.fitness.modules.workout.cell.exerciseDetail

import com.seltafen.fitness.ui.cell.Cell

/**
 * One step of an exercise's instructions; instructionSize is the number of steps.
 */
class ExerciseInstructionCell(val instruction: String, val instructionSize: Int) : Cell
