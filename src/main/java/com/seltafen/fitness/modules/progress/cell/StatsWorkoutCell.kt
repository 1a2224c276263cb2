package com.seltafen.fitness.modules.progress.cell

import com.seltafen.fitness.ui.cell.Cell
import java.io.Serializable

/**
 * Workout stats of a range: planned workouts and minutes, and the completed ones (calories and
 * duration as daily averages).
 */
data class StatsWorkoutCell(
    var workoutGoal: Int = 0,
    var durationGoal: Int = 0,
    var caloriesGoal: Int = 0,
    var completedWorkout: Int = 0,
    var completedCalories: Long = 0,
    var completedDuration: Long = 0
) : Cell, Serializable
