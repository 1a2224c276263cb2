/*
 * Cell model carrying a set count plus an optional type string and duration.
 */
package com.seltafen.fitness.modules.workout.cell.workoutDetail

import com.seltafen.fitness.ui.cell.Cell

class WorkoutDetailCardHeaderCell(
        val setsCount: Int,
        val type: String? = "",
        val duration: Int? = null
) : Cell
