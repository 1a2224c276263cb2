/*
 * Holds the editable state of one exercise set as a list Cell.
 */
package com.seltafen.fitness.ui.workout

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.core.ExerciseData

/**
 * Equality covers every field, including the mutable ones, so editing rep or weight in place
 * changes how diffing matches this row.
 */
data class RepWeightEditCell(
    val exerciseRefType: String,
    val groupType: String?,
    val setIndex: Int,
    var rep: Int?,
    var weight: Double?,
    var duration: Int?,
    var isDiffAltSelected: Boolean = false,
    var altExercises: List<ExerciseData>? = null,
    var selectedAltExercise: ExerciseData? = null,
    val stateDisabled: Boolean = false,
    val markedForDeletion: Boolean = false,
) : Cell
