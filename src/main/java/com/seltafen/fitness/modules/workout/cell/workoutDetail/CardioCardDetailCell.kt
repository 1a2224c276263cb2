/*
 * Holds the time and heart-rate values, with their suffixes, for a cardio card row.
 */
package com.seltafen.fitness.modules.workout.cell.workoutDetail

import com.seltafen.fitness.ui.cell.Cell

data class CardioCardDetailCell(
    val time: Int?,
    val timeSuffix: String?,
    val heartRate: String?,
    val heartSuffix: String?,
    val hideVerticalBar: Boolean
) :
    Cell {
}
