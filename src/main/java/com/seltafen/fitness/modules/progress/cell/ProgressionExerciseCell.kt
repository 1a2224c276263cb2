package com.seltafen.fitness.modules.progress.cell

import com.seltafen.fitness.modules.progress.model.ProgressionExerciseModel
import com.seltafen.fitness.ui.cell.Cell
import java.io.Serializable

/**
 * One exercise's progression card.
 */
class ProgressionExerciseCell(val exercise: ProgressionExerciseModel) : Cell, Serializable
