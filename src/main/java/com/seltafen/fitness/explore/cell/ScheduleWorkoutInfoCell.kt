package com.seltafen.fitness.explore.cell

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.model.explorehome.ExploreScheduleWorkoutData

/**
 * One day of a program schedule: its main workout, plus the day's other workouts in scheduleWorkout.
 */
data class ScheduleWorkoutInfoCell(
    val dayTitle: String?,
    val title: String?,
    val subTitle: String?,
    val imageUrl: String?,
    val isLock: Boolean,
    val scheduleWorkout: ExploreScheduleWorkoutData?,
    val weekNo: Int
) : Cell
