/*
 * Data class cell pairing a setting key with an on/off status, both defaulted.
 */
package com.seltafen.fitness.modules.workout.cell.workoutSettings

import com.seltafen.fitness.ui.cell.Cell

data class WorkoutSettingCell(val key: String = "", val status: Boolean = false) : Cell
