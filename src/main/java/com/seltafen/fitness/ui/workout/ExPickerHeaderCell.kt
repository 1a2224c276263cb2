/*
 * Pairs an exercise cell with the duration shown in an exercise picker header row.
 */
package com.seltafen.fitness.ui.workout

import com.seltafen.fitness.ui.cell.Cell

class ExPickerHeaderCell(
    var exerciseCell: ExerciseCell,
    var duration: Int = 0
) : Cell
